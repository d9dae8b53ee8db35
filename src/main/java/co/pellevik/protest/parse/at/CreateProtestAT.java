/*
 * Publishes a new protest. It uploads the video, takes its first frame rotated 90 degrees as a PNG
 * thumbnail and uploads that too. It then saves a Protest and a ProtestPublic record that point at
 * each other, and raises the author's and the global protest counters. The steps run in a fixed
 * order, because each save produces an object that the next step points to. The thumbnail URL is
 * returned through the callback as imageUrl.
 */
package co.pellevik.protest.parse.at;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;

import co.pellevik.parse.BLPAsyncTask;
import co.pellevik.parse.BLPCallback;
import co.pellevik.parse.BLPException;
import co.pellevik.parse.BLPFile;
import co.pellevik.parse.BLPGeoPoint;
import co.pellevik.parse.BLPObject;
import co.pellevik.parse.BLPQuery;
import co.pellevik.parse.BLPUser;
import co.pellevik.parse.BLParse;
import co.pellevik.protest.parse.ParseUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

public class CreateProtestAT extends BLPAsyncTask{

	private String slogan;
	private String description;
	private double latitude;
	private double longitude;
	private int videoWidth;
	private int videoHeight;
	private File video;
	
	public CreateProtestAT(final String slogan, final String description, final double latitude, final double longitude,
			final int videoWidth, final int videoHeight, final File video, final BLPCallback c){
		super(c);
		this.slogan = slogan;
		this.description = description;
		this.latitude = latitude;
		this.longitude = longitude;
		this.videoWidth = videoWidth;
		this.videoHeight = videoHeight;
		this.video = video;
	}
	
	@Override
	public void perform() throws BLPException{
		BLPFile videoParseFile = new BLPFile(video, ParseUtils.VALUE_P_VIDEO); 
		videoParseFile.save();
		
		// The explicit collections between the large bitmap steps ask the VM to free memory before
		// the next big allocation; they are hints only.
		System.gc();
		
		 MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		 mmr.setDataSource(video.getPath());
		 // Time 0 with OPTION_CLOSEST asks for the frame nearest the start, not only a sync frame.
		 // The 90 degree turn swaps width and height, so a 1280x720 frame becomes 720x1280.
		 Bitmap rotBmp = rotateBitmap(mmr.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST), 90);
		 try {
			mmr.release();
		 } catch (IOException e) {
			// The frame is already taken; a failed release does not stop the upload.
		 }
		 
		 System.gc();
		 
		 ByteArrayOutputStream baos = new ByteArrayOutputStream();
		 // PNG is lossless, so the quality value of 100 does not change its output.
		 rotBmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
		 
		 System.gc();
		
		 byte[] imageBytes = baos.toByteArray();
		 try {
			baos.close();
		} catch (IOException e) {
			// A failure to close the stream reaches the caller as a BLPException with code -1.
			throw new BLPException(-1);
		}
		BLPFile imageParseFile = new BLPFile(imageBytes, ParseUtils.VALUE_P_IMAGE); 
		imageParseFile.save();
		
		BLPUser user = BLParse.getCurrentUser();
		
		
		// Public flags are true and false here, while ProtestPublic gets true for both; in both
		// cases the author gets true and true.
		BLPObject protest = new
				BLPObject(ParseUtils.CLASSNAME_PROTEST)
					.setPublicPermissions(true, false)
					.setUserPermissions(user.getObjectId(), true, true)
					.put(ParseUtils.FIELD_P_SLOGAN, slogan)
					.put(ParseUtils.FIELD_P_DESCRIPTION, description)
					.put(ParseUtils.FIELD_P_LOCATION, new BLPGeoPoint(latitude, longitude))
					.put(ParseUtils.FIELD_P_VIDEOWIDTH, videoWidth)
					.put(ParseUtils.FIELD_P_VIDEOHEIGHT, videoHeight)
					.put(ParseUtils.FIELD_P_VIDEO, videoParseFile)
					.put(ParseUtils.FIELD_P_IMAGE, imageParseFile)
					.put(ParseUtils.FIELD_P_USER, user);
		
		// Saved first, without its protest pointer, so the Protest can refer to a stored object.
		// The back pointer and alive set to true are added only after the Protest exists.
		BLPObject protestPublicSection = new
				BLPObject(ParseUtils.CLASSNAME_PROTEST_PUBLIC)
					.setPublicPermissions(true, true)
					.setUserPermissions(user.getObjectId(), true, true)
					.put(ParseUtils.FIELD_PP_OBSERVES, 0)
					.put(ParseUtils.FIELD_PP_LOVES, 0)
					.put(ParseUtils.FIELD_PP_HATES, 0)
					.put(ParseUtils.FIELD_PP_DYING, false)
					.save();
		protest.put(ParseUtils.FIELD_P_PROTESTPUBLIC, protestPublicSection);
		protest.save();
		
		protestPublicSection.put(ParseUtils.FIELD_PP_PROTEST, protest).put(ParseUtils.FIELD_PP_ALIVE, true);
		protestPublicSection.save();
		
		// The author's UserPublic record is fetched before its protests counter is raised and
		// saved.
		user.getBLPObject(ParseUtils.FIELD_U_USERPUBLIC).fetch().increment(ParseUtils.FIELD_UP_PROTESTS).save();
		
		BLPObject lop = new BLPQuery(ParseUtils.CLASSNAME_LIFE_OF_PROTEST).getFirst();
		lop.increment(ParseUtils.FIELD_LOP_PROTESTS);
		lop.save();
		
		// callback may be null, so imageUrl is added only when a callback was given.
		if(callback != null)
			callback.addParam("imageUrl", imageParseFile.getUrl());
	}
	
	/**
	 * Returns a new bitmap turned by angle degrees, with filtering on; the source bitmap is passed
	 * in and not changed here.
	 */
	public static Bitmap rotateBitmap(Bitmap source, float angle)
	{
	      Matrix matrix = new Matrix();
	      matrix.postRotate(angle);
	      return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
	}
}
