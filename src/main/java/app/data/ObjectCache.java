/*
 * Persists objects with Java serialization as files named by key in the app's private files
 * directory, backed by an in-memory map held by AppContainer. Reads check memory first and fill it
 * from disk; writes update memory first, then replace the file.
 */
package app.data;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import kz.seltevan.univer.android.app.AppContainer;

public class ObjectCache {

	private Context context;

	public ObjectCache(Context host){
		context = host;
	}

	public boolean exists(String key){
		return new File(context.getFilesDir().getPath()+"/"+key).exists();
	}

	public Object load(String key){
		Object result = null;
		// Returns null when the key is neither in memory nor readable from disk, including a file
		// that fails to deserialize.
		if(!AppContainer.getInstance(context).getMemoryCache().containsKey(key)){
			File file = new File(context.getFilesDir().getPath()+"/"+key);
			if(file.exists()) {
				try (FileInputStream fis = context.openFileInput(key);
					 ObjectInputStream ois = new ObjectInputStream(fis)) {
					result = ois.readObject();
					AppContainer.getInstance(context).putInMemory(key, result);
				} catch(ClassNotFoundException | IOException ignore){	}
			}
		} else {
			result = AppContainer.getInstance(context).getFromMemory(key);
		}
		return result;
	}

	@SuppressWarnings("ResultOfMethodCallIgnored")
	public void save(String key, Object obj){
		// The memory copy is kept even if the file write then fails.
		AppContainer.getInstance(context).putInMemory(key, obj);
		String path = context.getFilesDir().getPath()+"/"+key;
		File file = new File(path);
		try {
			// Opening without append empties any existing file before the new object is written.
			FileOutputStream os = new FileOutputStream(file, false);
			os.close();

			try (FileOutputStream fos = context.openFileOutput(key, Context.MODE_PRIVATE);
				 ObjectOutputStream oos = new ObjectOutputStream(fos)) {
				oos.writeObject(obj);
			}
		} catch(IOException ignore) {
			// A partly written file is not left for a later launch to read.
			file.delete();
		}
	}
}
