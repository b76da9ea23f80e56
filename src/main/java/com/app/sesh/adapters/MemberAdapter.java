/*
 * Shows group members as a row of round avatars with at most five visible slots. With five or
 * fewer members, each one gets an avatar. With more, positions 0 to 3 show avatars, position 4
 * shows "+N" for the rest, and later positions hide both views. A live status of 1 or 2 gives a
 * green border in full colour, while any other value or null gives a gray border and a grayscale
 * filter. The non-static holder reads the adapter's dataSet, mContext and getItemCount directly,
 * and mContext comes from the parent in onCreateViewHolder, which runs before any bind.
 */
package com.app.sesh.adapters;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.sesh.R;
import com.app.sesh.pojo.group_detail_pojo.VideoMember;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class MemberAdapter extends RecyclerView.Adapter<MemberAdapter.MyViewHolder> {

    private List<VideoMember> dataSet;
    /**
     * Set from the parent view in onCreateViewHolder, because the constructor takes no Context.
     */
    Context mContext;


    /**
     * The list is kept, not copied; getItemCount and onBind read it directly.
     */
    public MemberAdapter(List<VideoMember> data) {
        this.dataSet = data;

    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        mContext = parent.getContext();
        View view = LayoutInflater.from(mContext).inflate(R.layout.recyclerview_member_layout, parent, false);
        MyViewHolder myViewHolder = new MyViewHolder(view);
        return myViewHolder;
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int listPosition) {
        final int position = listPosition;
        // Binding is done in the holder so it can use the enclosing adapter's fields.
        holder.onBind(position);

    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        CircleImageView imgMember;
        TextView txt_count;


        public MyViewHolder(View itemView) {
            super(itemView);

            imgMember = (CircleImageView) itemView.findViewById(R.id.img_member);
            txt_count = (TextView) itemView.findViewById(R.id.txt_count);
        }

        public void onBind(int listPosition) {
            final int position = listPosition;
            ColorMatrix matrix = new ColorMatrix();
            // Saturation 0 removes all colour, giving the grayscale used for members who are not
            // live.
            matrix.setSaturation(0);

            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
            // A recycled view that was grayscale for an earlier member starts in colour again.
            imgMember.setColorFilter(null);

            // Five or fewer members fit without a counter, so the count view is hidden in case
            // this holder showed it before.
            if (getItemCount() <= 5) {
                txt_count.setVisibility(View.GONE);
                imgMember.setVisibility(View.VISIBLE);
                // A null live status is styled like an offline one, in the outer else branch
                // below.
                if (dataSet.get(position).getMemberInfo().getMemberLive() != null) {
                    if (dataSet.get(position).getMemberInfo().getMemberLive() == 2) {
                        // The filter is cleared above, so a recycled holder that once showed an
                        // offline member does not stay grayscale.
                        imgMember.setBorderColorResource(R.color.green_circle);
                        Picasso.with(mContext)
                                .load(dataSet.get(position).getMemberInfo().getImage())
                                .placeholder(R.drawable.default_contact_icon)
                                .into(imgMember);
                    } else if (dataSet.get(position).getMemberInfo().getMemberLive() == 1) {
                        // Status 1 is styled the same as status 2.
                        imgMember.setBorderColorResource(R.color.green_circle);
                        Picasso.with(mContext)
                                .load(dataSet.get(position).getMemberInfo().getImage())
                                .placeholder(R.drawable.default_contact_icon)
                                .into(imgMember);
                    } else {
                        // Any status other than 1 or 2, for example 0, gets the grayscale filter
                        // and the gray border.
                        imgMember.setColorFilter(filter);
                        imgMember.setBorderColorResource(R.color.gray_circle);
                        Picasso.with(mContext)
                                .load(dataSet.get(position).getMemberInfo().getImage())
                                .placeholder(R.drawable.default_contact_icon)
                                .into(imgMember);
                    }
                } else {
                    imgMember.setColorFilter(filter);
                    imgMember.setBorderColorResource(R.color.gray_circle);
                    Picasso.with(mContext)
                            .load(dataSet.get(position).getMemberInfo().getImage())
                            .placeholder(R.drawable.default_contact_icon)
                            .into(imgMember);
                }

            } else {
                // With more than five members, positions 0 to 3 are the four avatar slots, styled
                // by the same status rules as above.
                if (position <= 3) {
                    imgMember.setVisibility(View.VISIBLE);
                    txt_count.setVisibility(View.GONE);
                    if (dataSet.get(position).getMemberInfo().getMemberLive() != null) {
                        if (dataSet.get(position).getMemberInfo().getMemberLive() == 2) {
                            imgMember.setBorderColorResource(R.color.green_circle);
                            Picasso.with(mContext)
                                    .load(dataSet.get(position).getMemberInfo().getImage())
                                    .placeholder(R.drawable.default_contact_icon)
                                    .into(imgMember);
                        } else if (dataSet.get(position).getMemberInfo().getMemberLive() == 1) {
                            imgMember.setBorderColorResource(R.color.green_circle);
                            Picasso.with(mContext)
                                    .load(dataSet.get(position).getMemberInfo().getImage())
                                    .placeholder(R.drawable.default_contact_icon)
                                    .into(imgMember);
                        } else {
                            imgMember.setColorFilter(filter);
                            imgMember.setBorderColorResource(R.color.gray_circle);
                            Picasso.with(mContext)
                                    .load(dataSet.get(position).getMemberInfo().getImage())
                                    .placeholder(R.drawable.default_contact_icon)
                                    .into(imgMember);
                        }
                    } else {
                        imgMember.setColorFilter(filter);
                        imgMember.setBorderColorResource(R.color.gray_circle);
                        Picasso.with(mContext)
                                .load(dataSet.get(position).getMemberInfo().getImage())
                                .placeholder(R.drawable.default_contact_icon)
                                .into(imgMember);
                    }

                } else {
                    // Only the fifth slot shows the count of the remaining members.
                    imgMember.setVisibility(View.GONE);
                    if (position > 4) {
                        txt_count.setVisibility(View.GONE);
                    } else {
                        txt_count.setVisibility(View.VISIBLE);
                        // For 9 members this shows "+5": the four avatars cover positions 0 to 3,
                        // and this slot stands for members 4 to 8.
                        txt_count.setText("+" + (getItemCount() - 4));
                    }
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        // Counts every member, including positions past 4, whose avatar and count are both hidden.
        return dataSet.size();
    }


}
