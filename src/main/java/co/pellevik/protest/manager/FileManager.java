package co.pellevik.protest.manager;

import android.content.Context;
import android.os.Environment;

import co.pellevik.protest.Config;
import co.pellevik.protest.CustomLog;
import co.pellevik.protest.Filetype;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 
 * Class responsible for managing temporary files.
 * Files are kept in separate Maps per type (images, videos, texts), each sorting files in order 
 * of insertion (from the earliest to the latest). Image and video Maps have their own size limit.
 * 
 * When files are added to a Map, the total size of its files is computed first. Then items are deleted 
 * iterating from the beginning of the Map until the size is within the limit or the end of the Map is reached.
 *
 */
public class FileManager {

	private static final String LOGTAG = "FileManager";
	
	/**
	 * Created lazily on the first getInstance call, so there is one set of maps per process.
	 */
	private static FileManager instance = null;
	
	private FileMap images;
	private FileMap videos;
	private FileMap texts;
	
	private FileManager() {
		// The limits are in bytes. 15*1024*1024 is 15,728,640 here, and the video limit is
		// 20,971,520.
		this.images = new FileMap(Config.MAX_IMAGES_SIZE);	// 15 MB
		this.videos = new FileMap(Config.MAX_VIDEOS_SIZE);	// 20 MB
		// The no-arg map has a limit of 0. Any non-empty text file therefore evicts and deletes
		// every earlier text entry, keeping only the latest.
		this.texts 	= new FileMap();
	}
	
	public static FileManager getInstance() {
		if(FileManager.instance == null) {
			FileManager.instance = new FileManager();
		}
		
		return FileManager.instance;
	}

	public File getFileDir(Context context, Filetype filetype) {
		File dir = null;
		
		switch (filetype) {
			case IMAGE:	dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES); 	break;
			case VIDEO: dir = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);		break;
			default:	dir = context.getFilesDir(); 										break;
		}
		
		// Without shared storage (unmounted or removed) there is no external folder, so the app's
		// own files folder is used.
		if(dir == null) {
			dir = context.getFilesDir();
		}
		
		// A failed mkdirs is only logged, and the directory is returned either way.
		if(!dir.exists()) {
			dir.mkdirs();
			
			if(dir.exists()) {
				CustomLog.debug(LOGTAG, ".getFileDir", "Created directory " + dir.getAbsolutePath());
			} else {
				CustomLog.error(LOGTAG, ".getFileDir", "Create directory " + dir.getAbsolutePath() + " failed");
			}
		}
		
		return dir;
	}
	
	private FileMap getMapForType(Filetype filetype) {
		FileMap files = null;
		
		switch (filetype) {
			case IMAGE: files = images; break;
			case VIDEO: files = videos; break;
			default: 	files = texts; 	break;
		}
		
		return files;
	}
	
	public File saveStreamToFile(Context context, InputStream is, String filename, Filetype filetype) {
		byte[] data;
		
		try {
			// available() is only what can be read without blocking, so the stream is read to its end.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for(int n; (n = is.read(buffer)) != -1; ) {
				bytes.write(buffer, 0, n);
			}
			data = bytes.toByteArray();
			is.close();
		} catch(IOException e) {
			CustomLog.error(LOGTAG, ".saveStramToFile", "Error reading InputStream");
			return null;
		}
		
		return saveBytesToFile(context, data, filename, filetype);
	}
	
	public File saveBytesToFile(Context context, byte[] data, String filename, Filetype filetype) {
		File file = new File(this.getFileDir(context, filetype), filename);
		OutputStream os;
		
		try {
			os = new FileOutputStream(file);
			try {
				os.write(data);
			} finally {
				os.close();
			}
			
			CustomLog.debug(LOGTAG, ".saveBytesToFile", "Bytes writed to file " + file);
		
			// Registering only after the write means a file that failed to write never enters the
			// map. This put may delete older files of the same type from disk.
			this.getMapForType(filetype).put(filename, file);
			CustomLog.debug(LOGTAG, ".saveBytesToFile", "Current size of " + filetype + " files: " + this.getMapForType(filetype).filesize());
		} catch(IOException e) {
			CustomLog.error(LOGTAG, ".saveBytesToFile", "Error writing " + file);
			file = null;
		}
		
		return file;
	}
	
	public void addFile(File file, Filetype filetype) {
		this.getMapForType(filetype).put(file.getName(), file);
	}

	public void addFile(File file, Filetype filetype, String filename) {
		this.getMapForType(filetype).put(filename, file);
	}

	public boolean fileExists(String filename, Filetype filetype) {
		return this.getMapForType(filetype).containsKey(filename);
	}
	
	public File getFile(String filename, Filetype filetype) {
		return this.getMapForType(filetype).get(filename);
	}
	
	public void deleteFile(String filename, Filetype filetype) {
		// FileMap.remove only adjusts the tracked size. The disk file is deleted here.
		File file = this.getMapForType(filetype).remove(filename);
		if(file != null) {
			file.delete();
		}
	}
	
	/**
	 * Only images and videos are deleted, so text files stay on disk and in their map. Files are
	 * deleted before clear(), because clear() only forgets the entries and resets the size.
	 */
	public void clearFiles() {
		for(Map.Entry<String, File> entry : this.getMapForType(Filetype.IMAGE).entrySet()) {
			entry.getValue().delete();
		}
		this.getMapForType(Filetype.IMAGE).clear();
		
		for(Map.Entry<String, File> entry : this.getMapForType(Filetype.VIDEO).entrySet()) {
			entry.getValue().delete();
		}
		this.getMapForType(Filetype.VIDEO).clear();
	}
	
	
	/**
	 *
	 * Class partly implements LinkedHashMap with computed size of all files 
	 * and total filesize limit.
	 * 
	 * Keys in map are filenames without folder path. 
	 * 
	 * filesize var is computing during adding / deleting files form map.
	 * When files are added, filesize limit is taking into account and if current
	 * filesize is over this limit, every next earliest file from map is deleted 
	 * until limit is reached or there is no more files in map.
	 * 
	 * 
	 */
	private class FileMap extends LinkedHashMap<String, File> {

		private static final long serialVersionUID = 1L;
		
		private long filesize;
		private long filesizeLimit;
		
		public FileMap() {
			this.filesize 		= 0;
			this.filesizeLimit 	= 0;
		}
		
		public FileMap(long filesizeLimit) {
			this.filesize 		= 0;
			this.filesizeLimit 	= filesizeLimit;
		}
		
		private void removeAboveLimit() {
			Iterator<Map.Entry<String, File>> it = super.entrySet().iterator();
			Map.Entry<String, File> entry;
			// Evicts the oldest entries first. With the image limit, entries of 10 MB and 4 MB
			// plus a new 3 MB file give 17 MB. The 10 MB file is then deleted and 7 MB remains.
			// The loop also stops when the map runs out of entries, so the size can stay above the
			// limit.
			while(this.filesize > this.filesizeLimit && it.hasNext()) {
				entry = it.next();
				// The length is read before delete(), since a deleted file reports length 0.
				this.filesize -= entry.getValue().length();

				entry.getValue().delete();

				it.remove();
			}
		}
		
		@Override
		public File put(String key, File value) {
			if(super.containsKey(key)) {
				this.filesize -= super.remove(key).length();
			}
			this.filesize += value.length();
			
			// Eviction runs before super.put, and a known key is taken out above, so no key is
			// evicted by its own insertion. A key put again becomes the latest.
			this.removeAboveLimit();
			
			return super.put(key, value);
		}
		
		@Override
		public void putAll(Map<? extends String, ? extends File> map) {
			for(Map.Entry<? extends String, ? extends File> entry : map.entrySet()) {
				if(super.containsKey(entry.getKey())) {
					this.filesize -= super.remove(entry.getKey()).length();
				}
				this.filesize += entry.getValue().length();
			}
			
			// The whole batch is counted first, and its keys already in the map are taken out. Only
			// the other entries can then be evicted, and the batch is added afterwards.
			this.removeAboveLimit();
			
			super.putAll(map);
		}
		
		@Override
		public File remove(Object key) {
			if(super.containsKey(key)) {
				// The file on disk is kept. Use deleteFile to remove both the entry and the file.
				this.filesize -= super.get(key).length();
			}
			
			return super.remove(key);
		}
		
		@Override
		public void clear() {
			this.filesize = 0;
			
			super.clear();
		}
		
		public long filesize() {
			return this.filesize;
		}
	}
}
