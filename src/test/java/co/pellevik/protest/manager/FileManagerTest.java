/*
 * Checks FileManager's per-type caches by writing files of chosen sizes into the type's folder and
 * registering them. In the first test the order of adds decides which file is oldest, so each
 * step's eviction follows from the ones before. The second test covers stream saving, registering
 * a path already cached, and the folder used when external storage is missing. Both start from
 * clearFiles because the FileManager instance is shared.
 */
package co.pellevik.protest.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;

import co.pellevik.protest.Filetype;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.io.SequenceInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * FileManager's caches: the oldest files of a type are deleted once the type's size limit (images 15 MB, videos
 * 20 MB) is passed.
 */
@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {
	/**
	 * Binary megabytes: 1 MB is 1048576 bytes.
	 */
	private static final long MB = 1024 * 1024;

	private static File file(Filetype type, String name, long size) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File file = new File(FileManager.getInstance().getFileDir(context, type), name);
		try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
			// setLength gives the file its size without writing any bytes.
			raf.setLength(size);
		}
		return file;
	}

	@Test
	public void oldestFilesAreEvictedAboveTheLimitOfTheirType() throws Exception {
		FileManager files = FileManager.getInstance();
		files.clearFiles();
		File ten = file(Filetype.IMAGE, "ten", 10 * MB), four = file(Filetype.IMAGE, "four", 4 * MB);
		files.addFile(ten, Filetype.IMAGE);
		// Registered under the key p4 instead of its file name, so lookups use p4.
		files.addFile(four, Filetype.IMAGE, "p4");
		assertTrue(files.fileExists("p4", Filetype.IMAGE));
		// 17 MB of images: the oldest goes, from the cache and the disk
		files.addFile(file(Filetype.IMAGE, "three", 3 * MB), Filetype.IMAGE);
		assertFalse(files.fileExists("ten", Filetype.IMAGE));
		assertFalse(ten.exists());
		assertTrue(files.fileExists("p4", Filetype.IMAGE) && files.fileExists("three", Filetype.IMAGE));
		// 18 MB: only as many of the oldest go as needed
		files.addFile(file(Filetype.IMAGE, "eleven", 11 * MB), Filetype.IMAGE);
		assertFalse(files.fileExists("p4", Filetype.IMAGE) || four.exists());
		assertTrue(files.fileExists("three", Filetype.IMAGE) && files.fileExists("eleven", Filetype.IMAGE));

		// 18 MB of videos stay under their own 20 MB limit; images do not count against it
		files.addFile(file(Filetype.VIDEO, "mrp000000000001", 18 * MB), Filetype.VIDEO);
		// 18 + 1 = 19 MB, still under 20.
		files.addFile(file(Filetype.VIDEO, "small", 1 * MB), Filetype.VIDEO);
		assertTrue(files.fileExists("mrp000000000001", Filetype.VIDEO));
		// 19 + 2 = 21 MB; dropping the 18 MB oldest leaves 3, so small keeps its full length.
		files.addFile(file(Filetype.VIDEO, "two", 2 * MB), Filetype.VIDEO);
		assertFalse(files.fileExists("mrp000000000001", Filetype.VIDEO));
		assertEquals(1 * MB, files.getFile("small", Filetype.VIDEO).length());

		files.deleteFile("small", Filetype.VIDEO);
		assertFalse(files.fileExists("small", Filetype.VIDEO));
		File two = files.getFile("two", Filetype.VIDEO);
		// clearFiles is expected to empty both types, from disk and from the cache.
		files.clearFiles();
		assertFalse(two.exists() || files.fileExists("three", Filetype.IMAGE));
	}

	@Test
	public void savesWholeStreamsKeepsARecordingRegisteredAgainAndFallsBackToInternalStorage() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		FileManager files = FileManager.getInstance();
		files.clearFiles();
		// a stream that hands its bytes over in parts: all of them are saved
		SequenceInputStream parts = new SequenceInputStream(new ByteArrayInputStream(new byte[10]), new ByteArrayInputStream(new byte[90]));
		// A single read of a SequenceInputStream returns bytes of one part only, so 100 shows the
		// save reads to the end.
		assertEquals(100, files.saveStreamToFile(context, parts, "parts", Filetype.IMAGE).length());

		// a recording above the video limit, recorded again under its name, stays on disk and in the cache
		File recording = file(Filetype.VIDEO, "mrp000000000001", 21 * MB);
		files.addFile(recording, Filetype.VIDEO);
		// The same path is reopened at 21 MB, so evicting the older entry would delete the new
		// recording itself.
		files.addFile(file(Filetype.VIDEO, "mrp000000000001", 21 * MB), Filetype.VIDEO);
		assertTrue(recording.exists() && files.fileExists("mrp000000000001", Filetype.VIDEO));
		files.clearFiles();

		// shared storage unmounted (the device then has no external files folder): the app's own files are used
		Context unmounted = new ContextWrapper(context) {
			@Override
			public File getExternalFilesDir(String type) {
				return null;
			}
		};
		// The video folder falls back to getFilesDir itself, not a subfolder of it.
		assertEquals(context.getFilesDir(), files.getFileDir(unmounted, Filetype.VIDEO));
	}
}
