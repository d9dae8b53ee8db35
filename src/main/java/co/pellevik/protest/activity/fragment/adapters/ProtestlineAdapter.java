/*
 * Backs the main protest feed list: each row shows one ProtestPublic record with its linked
 * protest, the owner's name, a cached thumbnail, the slogan and the love and hate counts. The
 * constructor gives the inherited objectsManager a ProtestlineQueryFactory, which turns a filter
 * number into the server query that supplies the rows. getView then binds each row, reusing
 * recycled views through a ViewHolder kept in the row's tag. Thumbnails are stored in the image
 * directory under the protest's object id, downloaded when FileManager reports them missing, and
 * decoded asynchronously into the row. Tapping the name opens the user's profile, and tapping the
 * frame opens the protest details.
 */
package co.pellevik.protest.activity.fragment.adapters;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.pellevik.parse.BLPCallback;
import co.pellevik.parse.BLPFile;
import co.pellevik.parse.BLPGeoPoint;
import co.pellevik.parse.BLPObject;
import co.pellevik.parse.BLPQuery;
import co.pellevik.parse.BLPUser;
import co.pellevik.parse.BLParse;
import co.pellevik.parse.at.DownloadFileAT;
import co.pellevik.protest.CustomLog;
import co.pellevik.protest.Filetype;
import co.pellevik.protest.R;
import co.pellevik.protest.activity.ProtestDetailsActivity;
import co.pellevik.protest.activity.UserProfileActivity;
import co.pellevik.protest.at.DecodeImageAT;
import co.pellevik.protest.manager.FileManager;
import co.pellevik.protest.manager.LocationUpdatesManager;
import co.pellevik.protest.utils.Utils;
import co.pellevik.protest.views.SelfAdaptingImageView;

import java.io.File;

public final class ProtestlineAdapter extends BaseProtestlineAdapter {

    private static final String LOGTAG = "ProtestlineAdapter";

    /**
     * Radius in kilometres for the nearby filter (filter 3): only protests whose location lies
     * within this distance of the device's position are matched.
     */
    private static final double PROTESTLINE_FILTERING_NEARBY_MAX_KM = 10;

    /**
     * Installs the query factory right after construction, so the manager builds its queries
     * through ProtestlineQueryFactory below.
     */
    public ProtestlineAdapter(Context context) {
        super(context);
        objectsManager = new ObjectsManager();
        objectsManager.setQueryFactory(new ProtestlineQueryFactory());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        // A null convertView means there is no row to reuse: inflate one and cache its child views
        // in a ViewHolder set as its tag, so recycled rows skip the findViewById lookups.
        if (convertView == null) {
            convertView = View.inflate(getContext(), R.layout.item_protestline, null);

            vh = new ViewHolder();
            vh.userView = (TextView) convertView.findViewById(R.id.tv_username);
            vh.videoFrameView = (SelfAdaptingImageView) convertView.findViewById(R.id.saiv_video_frame);
            vh.sloganView = (TextView) convertView.findViewById(R.id.tv_slogan);
            vh.likesView = (TextView) convertView.findViewById(R.id.tv_likes);
            vh.hatesView = (TextView) convertView.findViewById(R.id.tv_hates);

            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }

        // Each list item is a ProtestPublic record, and the protest and its user are reached
        // through it, which is why every query below includes protest and protest.user.
        final BLPObject protestPublic = (BLPObject) getItem(position);
        final BLPObject protest = protestPublic.getBLPObject("protest");

        //protest's user
        vh.userView.setText("");
        // The name was cleared just above, so a recycled row does not keep the previous protest's
        // user name.
        final BLPUser user = protest.getBLPUser("user");
        if (vh.userView.getText().length() == 0) {
            vh.userView.setText(user.getUsername());
        }
        // The new listener replaces the one left from the row's previous binding and captures this
        // row's user; the profile screen receives that user's object id as userId.
        vh.userView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), UserProfileActivity.class);
                intent.putExtra("userId", user.getObjectId());
                getContext().startActivity(intent);
            }
        });

        //protest's 'video frame' container
        vh.videoFrameView.setImageResource(R.drawable.item_protestline_protest_placeholder);
        // The frame keeps the id of the protest it is bound to, so a download that ends after the
        // row was recycled for another protest does not show its image there.
        vh.videoFrameView.setTag(protest.getObjectId());

        // load & show protest thumbnail
        final BLPFile pf = protest.getBLPFile("image");
        // A protest without an image keeps the placeholder set above.
        if (pf != null) {
            // Cache path: the image directory plus the protest's object id as the file name, so a
            // protest with id abc is stored as file abc in that directory.
            final File file = new File(FileManager.getInstance().getFileDir(getContext(), Filetype.IMAGE), protest.getObjectId());
            if (!FileManager.getInstance().fileExists(file.getName(), Filetype.IMAGE)) {
                // The anonymous callback needs a final reference to the holder, whose frame may
                // have been rebound to another protest by the time the download ends.
                final ViewHolder holder = vh;
                DownloadFileAT dfat = new DownloadFileAT(pf.getUrl(), file,
                        new BLPCallback() {
                            @Override
                            public void onSuccess() {
                                File file = (File) getParam("result");
                                // Registers the downloaded file with FileManager as an image keyed
                                // by the protest's id, the same name the fileExists check above
                                // looks up.
                                FileManager.getInstance().addFile(file, Filetype.IMAGE, protest.getObjectId());
                                // Decode only if the frame's tag still holds this protest's id; a
                                // row reused for another protest in the meantime carries a
                                // different id and keeps its own image.
                                if (protest.getObjectId().equals(holder.videoFrameView.getTag()))
                                    new DecodeImageAT(holder.videoFrameView, file).execute();
                            }

                            @Override
                            public void onFailure(int errorCode) {
                                // A failed download leaves the placeholder in place and only logs
                                // the error code.
                                CustomLog.error(LOGTAG, ".fillViewsWithProtestUserData()", "DownloadFileAT error: " + String.valueOf(errorCode));
                            }
                        });
                dfat.execute();
            } else {
                // Cache hit: decode straight from the file on disk with no network call.
                new DecodeImageAT(vh.videoFrameView, file).execute();
            }
        }

        //on 'video frame' container click (show protestDetails activity)
        vh.videoFrameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The details screen gets the protest id, the video file's URL and the stored
                // video width and height in a Bundle; the video file is read when the frame is
                // tapped, not when the row is bound.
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
        // The font is applied again on every bind, recycled rows included.
        Utils.Fonts.setFontCustom(getContext(), vh.sloganView, getContext().getString(R.string.slogan_title_font));

        //protest's likes/hates count
        vh.likesView.setText(String.valueOf(protestPublic.getInt("loves")));
        // Love and hate counts are read from the ProtestPublic record rather than from the nested
        // protest.
        vh.hatesView.setText(String.valueOf(protestPublic.getInt("hates")));

        return convertView;
    }

    /**
     * Holds a row's child views once they are found, so they can be read back from the row view's
     * tag.
     */
    private class ViewHolder {

        public TextView userView;
        public SelfAdaptingImageView videoFrameView;
        public TextView sloganView;
        public TextView likesView;
        public TextView hatesView;
    }

    /**
     * Maps a filter index to a ProtestPublic query; every case keeps records with alive set to
     * true and includes protest and protest.user for getView. Filter 0 orders by observes and then
     * createdAt, 1 by createdAt only, 2 keeps protests by users the current user supports, and 3
     * keeps protests near the device. Any other filter value returns a ProtestPublic query with no
     * condition, order or include.
     */
    protected final class ProtestlineQueryFactory implements QueryFactory {
        @Override
        public BLPQuery createQuery(int filter) {

            BLPQuery protestPublicQuery = new BLPQuery("ProtestPublic");
            switch (filter) {
                case 0:
                    protestPublicQuery.whereEqualTo("alive", true)
                            .addOrder("observes", true)
                            .addOrder("createdAt", true)
                            .addInclude("protest")
                            .addInclude("protest.user");
                    break;
                case 1:
                    protestPublicQuery.whereEqualTo("alive", true)
                            .addOrder("createdAt", true)
                            .addInclude("protest")
                            .addInclude("protest.user");
                    break;
                case 2:
                    // Subquery chain: RelationUserUser rows whose supporter is the current user
                    // yield their supported users, Protest rows whose user is among them are
                    // matched, and ProtestPublic is then limited to those protests.
                    BLPQuery relationUserUserQuery = new BLPQuery("RelationUserUser");
                    relationUserUserQuery.whereEqualTo("supporter", BLParse.getCurrentUser());

                    BLPQuery protestQuery = new BLPQuery("Protest");
                    protestQuery.whereMatchesKeyInQuery("user", "supported",
                            relationUserUserQuery);

                    protestPublicQuery.whereMatchesQuery("protest", protestQuery)
                            .whereEqualTo("alive", true)
                            .addOrder("createdAt", true)
                            .addInclude("protest")
                            .addInclude("protest.user");
                    break;
                case 3:
                    Location currentLocation;
                    // When no location is known, a fresh Location is used, whose latitude and
                    // longitude are 0, so the search is centred on that point instead of failing.
                    if (LocationUpdatesManager.getInstance(getContext()).getCurrentLocation() != null) {
                        currentLocation = LocationUpdatesManager.getInstance(getContext()).getCurrentLocation();
                    } else {
                        currentLocation = new Location("gps");
                    }

                    BLPGeoPoint userLocation = new BLPGeoPoint(currentLocation.getLatitude(), currentLocation.getLongitude());
                    // Reuses the protestQuery variable declared in case 2, because all cases of a
                    // switch share one scope; it is assigned a new query here, not declared.
                    protestQuery = new BLPQuery("Protest");
                    protestQuery.whereWithinKilometers("location", userLocation, PROTESTLINE_FILTERING_NEARBY_MAX_KM);
                    protestPublicQuery.whereMatchesQuery("protest", protestQuery)
                            .whereEqualTo("alive", true)
                            .addOrder("createdAt", true)
                            .addInclude("protest")
                            .addInclude("protest.user");
                    break;
            }

            return protestPublicQuery;
        }
    }
}
