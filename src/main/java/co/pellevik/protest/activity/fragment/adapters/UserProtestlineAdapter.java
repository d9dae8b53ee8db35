/*
 * Backs the list of protests created by one user: each row shows a ProtestPublic record's protest
 * thumbnail, slogan and counts, without a user name. setUser has to run before the inherited
 * objectsManager asks UserProtestlineQueryFactory for a query, because the factory reads the user
 * field at that moment and returns null while it is unset. getView binds rows through a ViewHolder
 * kept in the view's tag. It caches thumbnails in the image directory under the protest's id,
 * downloads them when missing and decodes them asynchronously. Tapping the frame opens the protest
 * details.
 */
package co.pellevik.protest.activity.fragment.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.pellevik.parse.BLPCallback;
import co.pellevik.parse.BLPFile;
import co.pellevik.parse.BLPObject;
import co.pellevik.parse.BLPQuery;
import co.pellevik.parse.BLPUser;
import co.pellevik.parse.at.DownloadFileAT;
import co.pellevik.protest.CustomLog;
import co.pellevik.protest.Filetype;
import co.pellevik.protest.R;
import co.pellevik.protest.activity.ProtestDetailsActivity;
import co.pellevik.protest.at.DecodeImageAT;
import co.pellevik.protest.manager.FileManager;
import co.pellevik.protest.utils.Utils;
import co.pellevik.protest.views.SelfAdaptingImageView;

import java.io.File;

public final class UserProtestlineAdapter extends BaseProtestlineAdapter {

    /**
     * Log entries from this class use the same tag as ProtestlineAdapter, so both appear under one
     * log filter.
     */
    private static final String LOGTAG = "ProtestlineAdapter";

    /**
     * The user whose protests are listed; it stays null until setUser runs.
     */
    private BLPUser user;

    public UserProtestlineAdapter(Context context) {
        super(context);
        objectsManager = new ObjectsManager();
        objectsManager.setQueryFactory(new UserProtestlineQueryFactory());
    }

    /**
     * Only stores the user; it takes effect for queries built after this call, since the factory
     * reads the field when createQuery runs.
     */
    public void setUser(BLPUser user) {
        this.user = user;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        // With no view to reuse, inflate the user layout and cache its child views in a ViewHolder
        // set as the row's tag.
        if (convertView == null) {
            convertView = View.inflate(getContext(), R.layout.item_user_protestline, null);

            vh = new ViewHolder();
            vh.videoFrameView = (SelfAdaptingImageView) convertView.findViewById(R.id.saiv_video_frame);
            vh.sloganView = (TextView) convertView.findViewById(R.id.tv_slogan);
            // In this layout the supported and opposed count views fill the holder's likes and
            // hates slots.
            vh.likesView = (TextView) convertView.findViewById(R.id.tv_supported_count);
            vh.hatesView = (TextView) convertView.findViewById(R.id.tv_opposed_count);

            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }

        final BLPObject protestPublic = (BLPObject) getItem(position);
        final BLPObject protest = protestPublic.getBLPObject("protest");

        //protest's 'video frame' container
        vh.videoFrameView.setImageResource(R.drawable.item_protestline_protest_placeholder);
        // The frame keeps the id of the protest it is bound to, so a download that ends after the
        // row was recycled for another protest does not show its image there.
        vh.videoFrameView.setTag(protest.getObjectId());

        // load & show protest thumbnail
        final BLPFile pf = protest.getBLPFile("image");
        if (pf != null) {
            // Same cache naming as the main feed: the image directory plus the protest's object id
            // as the file name.
            File file = new File(FileManager.getInstance().getFileDir(getContext(), Filetype.IMAGE), protest.getObjectId());
            if (!FileManager.getInstance().fileExists(file.getName(), Filetype.IMAGE)) {
                final ViewHolder holder = vh;
                DownloadFileAT dfat = new DownloadFileAT(pf.getUrl(), file,
                        new BLPCallback() {
                            @Override
                            public void onSuccess() {
                                File file = (File) getParam("result");
                                // Registers the new file as an image, then decodes it only if the
                                // frame still belongs to this protest.
                                FileManager.getInstance().addFile(file, Filetype.IMAGE);
                                // A row recycled for another protest during the download holds a
                                // different id in its tag, so the finished image is not shown
                                // there.
                                if (protest.getObjectId().equals(holder.videoFrameView.getTag()))
                                    new DecodeImageAT(holder.videoFrameView, file).execute();
                            }

                            @Override
                            public void onFailure(int errorCode) {
                                CustomLog.error(LOGTAG, ".fillViewsWithProtestUserData()", "DownloadFileAT error: " + String.valueOf(errorCode));
                            }
                        });
                dfat.execute();
            } else {
                // On a cache hit the file is registered with FileManager again before decoding, so
                // this runs on every bind of a cached row.
                FileManager.getInstance().addFile(file, Filetype.IMAGE);
                new DecodeImageAT(vh.videoFrameView, file).execute();
            }
        }

        //on 'video frame' container click (show protestDetails activity)
        vh.videoFrameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The details screen receives the protest id, the video file's URL and the video
                // width and height, all read when the frame is tapped.
                Intent intent = new Intent(getContext(), ProtestDetailsActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("protestId", protest.getObjectId());
                bundle.putString("protestVideoURL", protest.getBLPFile("video").getUrl());
                bundle.putInt("protestVideoWidth", protest.getInt("videoWidth"));
                bundle.putInt("protestVideoHeight", protest.getInt("videoHeight"));
                intent.putExtras(bundle);
                getContext().startActivity(intent);
            }
        });


        //protest's slogan
        vh.sloganView.setText(protest.getString("slogan"));
        // The font is reapplied on every bind, so recycled rows get it as well.
        Utils.Fonts.setFontCustom(getContext(), vh.sloganView, getContext().getResources().getString(R.string.slogan_title_font));

        //protest's likes/hates count
        vh.likesView.setText(String.valueOf(protestPublic.getInt("loves")));
        vh.hatesView.setText(String.valueOf(protestPublic.getInt("hates")));

        return convertView;
    }


    private class ViewHolder {

        public SelfAdaptingImageView videoFrameView;
        public TextView sloganView;
        public TextView likesView;
        public TextView hatesView;
    }

    /**
     * Returns null and logs a debug line when no user has been set. Filters 0 and 1 both match
     * ProtestPublic records with alive set to true whose protest belongs to the user; 0 orders by
     * observes and then createdAt, while 1 orders by createdAt only. Any other filter value gives
     * a ProtestPublic query with no condition.
     */
    protected final class UserProtestlineQueryFactory implements QueryFactory {
        @Override
        public final BLPQuery createQuery(int filter) {
            BLPQuery protestPublicQuery = null;
            if (user == null) {
                CustomLog.debug(LOGTAG, ".UserProtestlineQueryFactory.createQuery()", "> User not set!");
            } else {
                protestPublicQuery = new BLPQuery("ProtestPublic");
                switch (filter) {
                    case 0:
                        BLPQuery protestQuery = new BLPQuery("Protest");
                        protestQuery.whereEqualTo("user", user);
                        protestPublicQuery.whereMatchesQuery("protest", protestQuery)
                                .whereEqualTo("alive", true)
                                .addOrder("observes", true)
                                .addOrder("createdAt", true)
                                .addInclude("protest")
                                .addInclude("protest.user");
                        break;
                    case 1:
                        // Reuses the variable declared in case 0, because all cases of a switch
                        // share one scope; a fresh Protest query is built so this case sets up its
                        // own conditions.
                        protestQuery = new BLPQuery("Protest");
                        protestQuery.whereEqualTo("user", user);
                        protestPublicQuery.whereMatchesQuery("protest", protestQuery)
                                .whereEqualTo("alive", true)
                                .addOrder("createdAt", true)
                                .addInclude("protest")
                                .addInclude("protest.user");
                        break;
                }
            }
            return protestPublicQuery;
        }
    }
}
