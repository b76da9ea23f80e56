package com.app.sesh.Agora;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A group seen as a chat dialog: the group id, its name and the member qbids. Serializable
 * because it is handed to fragments in a Bundle ("qb_dialog").
 */
public class AgoraChatDialog implements Serializable {

    private String dialogId;
    private String name;
    private ArrayList<String> occupantsIds;

    public AgoraChatDialog() {
    }

    public void setDialogId(String dialogId) {
        this.dialogId = dialogId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOccupantsIds(ArrayList<String> occupantsIds) {
        this.occupantsIds = occupantsIds;
    }
}
