// Replacement of the app's backend for this machine, not the real server: photos attached to routes
// and groups (server-api.md §1.7 /add_file, FileEntry).
package server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * {@code /add_file} and {@code /delete_group_file} for every kind of object, and the files other
 * domains list and delete. A file
 * has a Type ("2" route photo, "1"/"32" group photo) and the RefID of its object; the domain owning
 * a Type registers an {@link Owner} with {@link #owner} from its register method, which decides
 * who may add and delete.
 */
public final class FilesApi {

	/** The object kind behind one file Type. */
	public interface Owner {
		/** Fails unless user may add a file to object refId (NOT_FOUND when there is no such object). */
		void checkAdd(Store store, Store.User user, long refId) throws ApiError;

		/** Whether user may delete files of refId that others uploaded (e.g. the route's owner). */
		boolean mayDeleteAny(Store store, Store.User user, long refId);

		/** Called after user stored file f (e.g. for a timeline entry). */
		default void added(Store store, Store.User user, FileEntry f) {
		}
	}

	/** One stored file. */
	public static final class FileEntry {
		public final long id;
		public final String type;
		public final long refId;
		/** The uploader's internal ID. */
		public final long userId;
		/** Absolute URL of the image. */
		public final String url;

		FileEntry(long id, String type, long refId, long userId, String url) {
			this.id = id;
			this.type = type;
			this.refId = refId;
			this.userId = userId;
			this.url = url;
		}

		/** FileEntry JSON: FileID, UserID (internal ID), FileName (URL). */
		public ObjectNode json() {
			return Json.obj().put("FileID", Long.toString(id)).put("UserID", Long.toString(userId)).put("FileName", url);
		}
	}

	/** Every file, by (Type, RefID), oldest first. */
	public static final class Files implements Store.Part {
		private final Map<String, List<FileEntry>> byRef = new LinkedHashMap<>();

		private static String key(String type, long refId) {
			return type + "/" + refId;
		}

		/** The files of refId with any of the types, oldest first. */
		public List<FileEntry> of(long refId, String... types) {
			List<FileEntry> out = new ArrayList<>();
			for (String t : types)
				out.addAll(byRef.getOrDefault(key(t, refId), new ArrayList<>()));
			out.sort(Comparator.comparingLong(f -> f.id));
			return out;
		}

		/** The file with that id, or null. */
		public FileEntry file(long id) {
			for (List<FileEntry> l : byRef.values())
				for (FileEntry f : l)
					if (f.id == id)
						return f;
			return null;
		}

		FileEntry add(Store store, String type, long refId, long userId, String url) {
			FileEntry f = new FileEntry(store.nextId("file"), type, refId, userId, url);
			byRef.computeIfAbsent(key(type, refId), k -> new ArrayList<>()).add(f);
			return f;
		}

		void remove(FileEntry f) {
			List<FileEntry> l = byRef.get(key(f.type, f.refId));
			if (l != null)
				l.remove(f);
		}
	}

	private static final Map<String, Owner> OWNERS = new ConcurrentHashMap<>();

	private FilesApi() {
	}

	public static void register(Map<String, Api> apis) {
		apis.put("add_file", FilesApi::addFile);
		// Group photos, and route photos from the route editor with the route id as GroupID (§7.11):
		// the file's Type decides who else may delete it.
		apis.put("delete_group_file", (s, c) -> {
			delete(s, c.user(), c.st("GroupID"), c.st("FileID"));
			return null;
		});
	}

	/** Makes owner decide about files of that Type; call it from the domain's register method. */
	public static void owner(String type, Owner owner) {
		OWNERS.put(type, owner);
	}

	// ---------------------------------------------------------------- for other domains

	/** The Files[] array of an object: FileEntry JSON of its files of those types, oldest first. */
	public static ArrayNode list(Store store, long refId, String... types) {
		ArrayNode out = Json.arr();
		for (FileEntry f : store.part(Files.class).of(refId, types))
			out.add(f.json());
		return out;
	}

	/** Stores a file without asking its owner (e.g. the photos sent with a new route). */
	public static FileEntry add(Store store, Store.User user, String type, long refId, String url) {
		return store.part(Files.class).add(store, type, refId, user.id, url);
	}

	/**
	 * Deletes the file fileId of object refId, of one of the types (any type when none is given):
	 * its uploader may, and whoever the type's owner allows to delete any file of the object.
	 * Fails with NOT_FOUND or REFUSED.
	 */
	public static FileEntry delete(Store store, Store.User user, String refId, String fileId, String... types) throws ApiError {
		Files files = store.part(Files.class);
		FileEntry f = files.file(Call.parseLong(fileId, -1));
		if (f == null || f.refId != Call.parseLong(refId, -1) || (types.length > 0 && !Arrays.asList(types).contains(f.type)))
			throw new ApiError(ApiError.NOT_FOUND, "This photo does not exist.");
		Owner owner = OWNERS.get(f.type);
		if (f.userId != user.id && (owner == null || !owner.mayDeleteAny(store, user, f.refId)))
			throw new ApiError(ApiError.REFUSED, "You can only delete the photos you added.");
		files.remove(f);
		return f;
	}

	/** Drops every file of refId with those types (the object was deleted). */
	public static void removeAll(Store store, long refId, String... types) {
		Files files = store.part(Files.class);
		for (FileEntry f : files.of(refId, types))
			files.remove(f);
	}

	// ---------------------------------------------------------------- /add_file

	static JsonNode addFile(Store store, Call c) throws ApiError {
		Store.User u = c.user();
		String type = c.st("Type");
		Owner owner = OWNERS.get(type);
		if (owner == null)
			throw new ApiError(ApiError.INVALID, "Photos of this kind cannot be added.");
		long refId = Call.parseLong(c.st("RefID"), -1);
		if (refId <= 0)
			throw new ApiError(ApiError.NOT_FOUND, "Choose where to add the photo.");
		owner.checkAdd(store, u, refId);
		String url = store.savePicture(c.sOrNull("File"), "");
		if (url.isEmpty())
			throw new ApiError(ApiError.INVALID, "Choose a photo.");
		FileEntry f = add(store, u, type, refId, url);
		owner.added(store, u, f);
		return Json.obj().put("File", f.url).put("FileID", Long.toString(f.id)).put("UserID", u.uid());
	}
}
