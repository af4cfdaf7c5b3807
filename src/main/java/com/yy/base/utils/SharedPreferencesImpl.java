/*
 * Keeps preferences in a HashMap filled from the XML file at construction and serves every read
 * from that map under mLock. An editor collects puts and a clear; commitToMemory applies them to
 * the map under mLock, bumps mGeneration only on a real change, and returns a Change with a
 * snapshot, the changed keys and the listeners. writeToFile then persists that snapshot under
 * mWriteLock, skipping generations already on disk, while notifyListeners reports the keys on the
 * main thread. File writes hold only mWriteLock, so reads and edits do not wait on disk work.
 */
package com.yy.base.utils;

import android.content.SharedPreferences;
import android.util.Xml;

import androidx.annotation.Nullable;

import com.yy.base.logger.MLog;
import com.yy.base.taskexecutor.YYTaskExecutor;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * A SharedPreferences kept in one file in Android's XML {@code <map>} layout. The file is read once,
 * when the object is made. An edit reaches memory at once; commit() then writes the file on the
 * calling thread, apply() on YYTaskExecutor. The mode is taken as given to Context and not used.
 */
public class SharedPreferencesImpl implements SharedPreferences {
    private static final String TAG = "SharedPreferencesImpl";
    /**
     * The value for every key of mListeners, which is used as a weak set.
     */
    private static final Object PRESENT = new Object();

    private final File mFile;
    /** Guards mMap, mGeneration and mListeners. */
    private final Object mLock = new Object();
    /** Guards mDiskGeneration and the file. */
    private final Object mWriteLock = new Object();
    /**
     * The live state; only touched under mLock.
     */
    private final Map<String, Object> mMap;
    /** Listeners are held weakly, as SharedPreferences documents. */
    private final WeakHashMap<OnSharedPreferenceChangeListener, Object> mListeners = new WeakHashMap<>();
    /** Counts the changes made in memory; mDiskGeneration is the one last written. */
    private long mGeneration;
    /**
     * Starts at 0, so an unchanged generation 0 is still written when the file does not exist yet.
     */
    private long mDiskGeneration;

    public SharedPreferencesImpl(File file, int mode) {
        mFile = file;
        // Loading runs on the constructing thread, so a large file delays that caller.
        mMap = load(file);
    }

    private static Map<String, Object> load(File file) {
        Map<String, Object> map = new HashMap<>();
        // A null or missing file gives an empty map with nothing logged.
        if (file == null || !file.isFile()) {
            return map;
        }
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "utf-8");
            Set<String> set = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                String tag = parser.getName();
                // The <map> root is depth 1, entries depth 2, set items depth 3; in <map><set
                // name="s"><string>a</string></set></map> the "a" goes into set s.
                if (parser.getDepth() == 3) { // an item of a <set>
                    // Items join the last <set> seen; a depth-3 tag before any set is dropped.
                    if (set != null) {
                        // An empty <null/> item stands for a null element; otherwise nextText
                        // reads the item's text.
                        set.add("null".equals(tag) ? null : parser.nextText());
                    }
                    continue;
                }
                String name = parser.getAttributeValue(null, "name");
                String value = parser.getAttributeValue(null, "value");
                switch (tag) {
                    case "string":
                        // Strings come from the element text, not the value attribute; nextText
                        // leaves the parser on the end tag.
                        map.put(name, parser.nextText());
                        break;
                    case "int":
                        // A malformed number throws NumberFormatException, which the catch below
                        // turns into an empty map.
                        map.put(name, Integer.parseInt(value));
                        break;
                    case "long":
                        map.put(name, Long.parseLong(value));
                        break;
                    case "float":
                        map.put(name, Float.parseFloat(value));
                        break;
                    case "boolean":
                        map.put(name, Boolean.parseBoolean(value));
                        break;
                    case "set":
                        set = new HashSet<>();
                        // The set is put in the map first and filled in place as its items arrive.
                        map.put(name, set);
                        break;
                    default: // <map> itself, or a type SharedPreferences does not hold
                        break;
                }
            }
        } catch (Exception e) {
            // Like Android, a file that cannot be read starts the preferences empty.
            MLog.error(TAG, "cannot read %s", e, file);
            // Entries parsed before the error are dropped as well.
            map.clear();
        }
        return map;
    }

    private Object get(String key) {
        synchronized (mLock) {
            return mMap.get(key);
        }
    }

    @Override
    public Map<String, ?> getAll() {
        synchronized (mLock) {
            // A new map of the current entries; edits made later do not change it.
            return new HashMap<>(mMap);
        }
    }

    @Nullable
    @Override
    public String getString(String key, @Nullable String defValue) {
        // The cast throws ClassCastException when the key holds another type, e.g. getString on a
        // key stored by putInt.
        String v = (String) get(key);
        return v != null ? v : defValue;
    }

    @SuppressWarnings("unchecked")
    @Nullable
    @Override
    public Set<String> getStringSet(String key, @Nullable Set<String> defValues) {
        Set<String> v = (Set<String>) get(key);
        return v != null ? v : defValues;
    }

    @Override
    public int getInt(String key, int defValue) {
        Integer v = (Integer) get(key);
        // The default is used only when the key is absent.
        return v != null ? v : defValue;
    }

    @Override
    public long getLong(String key, long defValue) {
        Long v = (Long) get(key);
        return v != null ? v : defValue;
    }

    @Override
    public float getFloat(String key, float defValue) {
        Float v = (Float) get(key);
        return v != null ? v : defValue;
    }

    @Override
    public boolean getBoolean(String key, boolean defValue) {
        Boolean v = (Boolean) get(key);
        return v != null ? v : defValue;
    }

    @Override
    public boolean contains(String key) {
        synchronized (mLock) {
            return mMap.containsKey(key);
        }
    }

    @Override
    public Editor edit() {
        // Each editor has its own pending changes; none reach the map until commit or apply.
        return new EditorImpl();
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        synchronized (mLock) {
            // Registering the same listener again keeps one entry.
            mListeners.put(listener, PRESENT);
        }
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        synchronized (mLock) {
            mListeners.remove(listener);
        }
    }

    /** What one commit or apply changed in memory, and the map to write for it. */
    private static final class Change {
        /**
         * mGeneration after this edit; the previous value when nothing changed.
         */
        long generation;
        Map<String, Object> snapshot;
        /**
         * True whenever clear() was called, even on an already empty map.
         */
        boolean cleared;
        /**
         * Only keys whose value really changed.
         */
        final List<String> keys = new ArrayList<>();
        /**
         * Copied under mLock, so later register or unregister calls do not affect this
         * notification.
         */
        List<OnSharedPreferenceChangeListener> listeners;
    }

    private final class EditorImpl implements Editor {
        /** A null value removes the key. */
        private final Map<String, Object> mModified = new HashMap<>();
        /**
         * Set by clear() and reset by commitToMemory.
         */
        private boolean mClear;

        /**
         * The editor lock keeps puts from several threads and commitToMemory from seeing mModified
         * half updated; a later put for the same key replaces the earlier one, so putInt("a", 1)
         * then remove("a") leaves only the removal.
         */
        private synchronized Editor put(String key, Object value) {
            mModified.put(key, value);
            return this;
        }

        @Override
        public Editor putString(String key, @Nullable String value) {
            return put(key, value);
        }

        @Override
        public Editor putStringSet(String key, @Nullable Set<String> values) {
            // The set is copied, so later changes to the caller's set do not reach the
            // preferences.
            return put(key, values == null ? null : new HashSet<>(values));
        }

        @Override
        public Editor putInt(String key, int value) {
            // Stored as Integer, the type getInt casts back to; getLong on the same key throws
            // ClassCastException.
            return put(key, value);
        }

        @Override
        public Editor putLong(String key, long value) {
            return put(key, value);
        }

        @Override
        public Editor putFloat(String key, float value) {
            return put(key, value);
        }

        @Override
        public Editor putBoolean(String key, boolean value) {
            return put(key, value);
        }

        @Override
        public Editor remove(String key) {
            // The null value makes commitToMemory delete the key.
            return put(key, null);
        }

        @Override
        public synchronized Editor clear() {
            mClear = true;
            return this;
        }

        @Override
        public boolean commit() {
            // The write runs on the calling thread; the result is true also when the write is
            // skipped because the file already holds this generation.
            Change change = commitToMemory();
            boolean result = writeToFile(change.generation, change.snapshot);
            // Listeners hear of the change only after the write has finished.
            notifyListeners(change);
            return result;
        }

        @Override
        public void apply() {
            final Change change = commitToMemory();
            // The write goes to the pool while the listeners are told at once, possibly before the
            // file is written.
            YYTaskExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // The result is dropped; a failed write is only logged.
                    writeToFile(change.generation, change.snapshot);
                }
            });
            notifyListeners(change);
        }

        /** Clear goes first, whatever the order of the calls, then the puts and removes. */
        private Change commitToMemory() {
            Change change = new Change();
            // mLock is taken before the editor lock; put and clear take only the editor lock, so
            // no path takes the two in the other order.
            synchronized (mLock) {
                boolean changed = false;
                synchronized (this) {
                    if (mClear) {
                        // Clearing an empty map does not count as a change, yet cleared still
                        // makes listeners hear a null key.
                        changed = !mMap.isEmpty();
                        mMap.clear();
                        change.cleared = true;
                        mClear = false;
                    }
                    for (Map.Entry<String, Object> entry : mModified.entrySet()) {
                        String key = entry.getKey();
                        Object value = entry.getValue();
                        // No-ops are skipped: removing an absent key, or putting a value equal to
                        // the stored one, so with a=1 stored, putInt("a", 1) adds no key and no
                        // generation.
                        if (value == null ? !mMap.containsKey(key) : value.equals(mMap.get(key))) {
                            continue;
                        }
                        if (value == null) {
                            mMap.remove(key);
                        } else {
                            mMap.put(key, value);
                        }
                        change.keys.add(key);
                        changed = true;
                    }
                    // Emptied so the editor can be reused for another commit.
                    mModified.clear();
                }
                if (changed) {
                    // An edit that changed nothing keeps the old generation, so writeToFile skips
                    // it once the file exists.
                    mGeneration++;
                }
                change.generation = mGeneration;
                // Copied under mLock, so the writer sees one consistent state even while later
                // edits change mMap.
                change.snapshot = new HashMap<>(mMap);
                change.listeners = new ArrayList<>(mListeners.keySet());
            }
            return change;
        }
    }

    /** Listeners hear of each changed key (null for a clear) on the main thread. */
    private void notifyListeners(final Change change) {
        // Nothing to report: no listeners, or neither a clear nor a changed key.
        if (change.listeners.isEmpty() || (!change.cleared && change.keys.isEmpty())) {
            return;
        }
        // Off the main thread, the same Change is posted there and handled by this method again.
        if (!YYTaskExecutor.isMainThread()) {
            YYTaskExecutor.postToMainThread(new Runnable() {
                @Override
                public void run() {
                    notifyListeners(change);
                }
            });
            return;
        }
        // Each listener hears the clear (null) first, then every changed key.
        for (OnSharedPreferenceChangeListener listener : change.listeners) {
            if (change.cleared) {
                listener.onSharedPreferenceChanged(this, null);
            }
            for (String key : change.keys) {
                listener.onSharedPreferenceChanged(this, key);
            }
        }
    }

    /**
     * Writes the map of the given generation, unless one as new is on disk already (applies may
     * finish out of order). The file is replaced whole through a temporary file.
     */
    private boolean writeToFile(long generation, Map<String, Object> map) {
        synchronized (mWriteLock) {
            // When the apply of generation 5 finishes after generation 6 was written, it returns
            // here; a file that is missing is rewritten even from an older generation.
            if (generation <= mDiskGeneration && mFile.exists()) {
                return true;
            }
            // The temporary file sits next to the target, so the rename stays within one folder.
            File tmp = new File(mFile.getPath() + ".tmp");
            try {
                File dir = mFile.getParentFile();
                if (dir != null && !dir.isDirectory()) {
                    // The result is not checked; a folder that cannot be made shows up when the
                    // temporary stream fails to open.
                    dir.mkdirs();
                }
                try (FileOutputStream fos = new FileOutputStream(tmp)) {
                    OutputStream out = new BufferedOutputStream(fos);
                    writeXml(map, out);
                    out.flush();
                    // The bytes are pushed to storage before the rename makes them the live file.
                    fos.getFD().sync();
                }
                if (!tmp.renameTo(mFile)) {
                    // Throwing sends a failed rename to the same cleanup as a failed write.
                    throw new IOException("rename failed");
                }
                // Recorded only after the rename, so a failed write is tried again by the next
                // commit or apply.
                mDiskGeneration = generation;
                return true;
            } catch (Exception e) {
                MLog.error(TAG, "cannot write %s", e, mFile);
                // Removing the temporary file leaves the old file as it was.
                tmp.delete();
                return false;
            }
        }
    }

    /**
     * Writes text. The serializer refuses the control characters XML 1.0 does not allow, which would
     * leave the whole file unwritable: they go as character references, as Android's own writer does.
     */
    private static XmlSerializer text(XmlSerializer s, String text) throws IOException {
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c < 0x20 && c != '\t' && c != '\n' || c == '\r' || c == 0xFFFE || c == 0xFFFF) {
                // Writes the plain run before the escaped character, then its reference.
                s.text(text.substring(start, i)).entityRef("#" + (int) c);
                start = i + 1;
            }
        }
        // Writes the rest after the last escaped character, or the whole text when none was
        // escaped.
        return s.text(text.substring(start));
    }

    private static void writeXml(Map<String, Object> map, OutputStream out) throws IOException {
        XmlSerializer s = Xml.newSerializer();
        s.setOutput(out, "utf-8");
        s.startDocument(null, true);
        s.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
        s.startTag(null, "map");
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            Object v = entry.getValue();
            // The tag follows the value's runtime type; any value not of the five scalar types is
            // written as a set.
            String tag = v instanceof String ? "string" : v instanceof Integer ? "int" : v instanceof Long ? "long"
                    : v instanceof Float ? "float" : v instanceof Boolean ? "boolean" : "set";
            s.startTag(null, tag).attribute(null, "name", entry.getKey());
            if (v instanceof String) {
                text(s, (String) v);
            } else if (v instanceof Set) {
                for (Object item : (Set<?>) v) {
                    if (item == null) {
                        // An empty <null/> element, which load reads back as a null item.
                        s.startTag(null, "null").endTag(null, "null");
                    } else {
                        text(s.startTag(null, "string"), (String) item).endTag(null, "string");
                    }
                }
            } else {
                // Scalars go in the value attribute through toString, e.g. Long 5 as "5", which
                // load reads back with Long.parseLong.
                s.attribute(null, "value", v.toString());
            }
            s.endTag(null, tag);
        }
        s.endTag(null, "map");
        s.endDocument();
    }
}
