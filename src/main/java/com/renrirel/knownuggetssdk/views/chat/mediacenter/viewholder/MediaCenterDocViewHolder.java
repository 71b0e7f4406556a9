/*
 * Binds one document chat message to a media-center list row showing its date, title and optional
 * size, and opens the document in PdfRenderActivity when the row is tapped. The constructor looks
 * up the row's views once, and setMediaData fills them and sets the tap handler, acting only for
 * messages that have a PDF URL and are not deleted.
 */
package com.renrirel.knownuggetssdk.views.chat.mediacenter.viewholder;

import android.content.Intent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.renrirel.knownuggetssdk.activities.PdfRenderActivity;
import com.renrirel.knownuggetssdk.Ids;
import com.renrirel.knownuggetssdk.modelClasses.ChatMessage;
import com.renrirel.knownuggetssdk.Strings;
import com.renrirel.knownuggetssdk.utils.NetworkUtils;
import com.renrirel.knownuggetssdk.utils.DateTimeUtils;
import com.renrirel.knownuggetssdk.utils.AppUtils;

public class MediaCenterDocViewHolder extends RecyclerView.ViewHolder {
    TextView timestampView;
    TextView titleView;
    RelativeLayout container;
    TextView sizeView;


    public MediaCenterDocViewHolder(View itemView) {
        super(itemView);
        this. timestampView = itemView.findViewById(Ids.doc_timestamp);
        this. titleView = itemView.findViewById(Ids.doc_title);
        this.container = itemView.findViewById(Ids.doc_container);
        this.sizeView = itemView.findViewById(Ids.doc_size);

    }

    /**
     * Fills the row only when the PDF URL is non-empty and the message is not deleted; for any
     * other message the views are left exactly as they were.
     */
    public void setMediaData(final ChatMessage message){

        if(!message.getPdfURL().isEmpty()&&!message.isDeleted()){
            timestampView.setText(DateTimeUtils.formatDayMonthTime(message.getTimestamp()));
            titleView.setText(message.getPdfTitle());
            // A size of zero hides the size label; otherwise it shows the formatted size followed
            // by " - ", so it reads as a prefix to the text beside it.
            if (message.getSize() != 0) {

                sizeView.setVisibility(View.VISIBLE);
                sizeView.setText(AppUtils.formatFileSize(message.getSize())+" - ");
            }else{
                sizeView.setVisibility(View.GONE);
            }

            container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Connectivity is checked at tap time, not at bind time; a tap while
                        // offline shows a short toast and starts nothing.
                        if (NetworkUtils.isNetworkConnected(container.getContext())){
                            if(!message.getPdfURL().isEmpty()){
                                Intent intent = new Intent(itemView.getContext(), PdfRenderActivity.class);
                                // The viewer receives the document location under the "url" extra
                                // key.
                                intent.putExtra("url",message.getPdfURL());
                                itemView.getContext().startActivity(intent);
                            }

                        }else {
                            Toast.makeText(container.getContext(), Strings.no_connection, Toast.LENGTH_SHORT).show();
                        }
                    }
                });




        }

    }


}
