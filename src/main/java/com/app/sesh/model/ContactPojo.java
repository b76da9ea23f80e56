package com.app.sesh.model;

import java.util.ArrayList;

/**
 * The phone's contacts as sent to the contact sync endpoint (ApiService.getContacts). The list
 * itself is the request body, so each SingleContact is written by Gson with the keys name,
 * number, image and contactid.
 */
public class ContactPojo {

    private ArrayList<SingleContact> data;

    public ArrayList<SingleContact> getData() {
        return data;
    }

    public void setData(ArrayList<SingleContact> data) {
        this.data = data;
    }

    /**
     * One contact: display name, normalised number, photo (empty when none) and the phone's
     * contact id. Callers create it as {@code new ContactPojo().new SingleContact()}.
     */
    public class SingleContact {

        private String name;
        private String number;
        private String image;
        private String contactid;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getNumber() {
            return number;
        }

        public void setNumber(String number) {
            this.number = number;
        }

        public String getImage() {
            return image;
        }

        public void setImage(String image) {
            this.image = image;
        }

        public String getContactid() {
            return contactid;
        }

        public void setContactid(String contactid) {
            this.contactid = contactid;
        }

        @Override
        public String toString() {
            return "SingleContact{" +
                    "name='" + name + '\'' +
                    ", number='" + number + '\'' +
                    ", image='" + image + '\'' +
                    ", contactid='" + contactid + '\'' +
                    '}';
        }
    }
}
