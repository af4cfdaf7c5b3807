/*
 * Stores flags, counters and typed values in one SharedPreferences file opened in multi-process
 * mode. The file is created once by init, or lazily by ensureInit from the application context.
 * Every accessor maps a null or empty key to a fixed default without touching storage. Most
 * setters first read the stored value, using a default chosen to differ from the new value, and
 * skip the write when they match. Writes go through apply, which is asynchronous, except in
 * setLongValueSync and commit, which block until done.
 */
package com.yy.base.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.yy.base.env.RuntimeContext;
import com.yy.base.logger.MLog;

import java.util.Iterator;
import java.util.Map;

public class SettingFlags {
    /**
     * volatile so the unlocked checks in init and hasInited see a fully published preferences
     * object.
     */
    private static volatile SharedPreferences sSharedPreferences = null;
    private static volatile boolean mHasInited = false;

    /**
     * Name of the single preference file behind every key in this class.
     */
    private final static String COUNTER_FLAG_FILE = "75F0ED65DF2431A0DA6BB3D164054C01";

    /**
     * 是否已经初始化
     * @return 是否已经初始化
     */
    public static boolean hasInited() {
        // True only after init has stored a non-null preferences object.
        return mHasInited && sSharedPreferences != null;
    }

    /**
     * 初始化，最好放到Application里面
     * @param ctx 上下文，最好是Application
     */
    public static void init(Context ctx){
        // Fast unlocked exit; the flag is checked again inside the lock so two racing callers open
        // the file only once.
        if(null == ctx || mHasInited){
            return ;
        }

        synchronized (SettingFlags.class) {
            if(mHasInited) return;

            // The flag is set only after the preferences object is assigned, so a reader that sees
            // mHasInited true also sees the object.
            sSharedPreferences = SharedPreferencesUtils.INSTANCE.
                    getSharedPreferences(ctx, COUNTER_FLAG_FILE, Context.MODE_MULTI_PROCESS);
            mHasInited = true;
        }
    }

    public static void ensureInit() {
        // Precondition for every accessor: either init has already run, or the application context
        // is set. Otherwise sSharedPreferences stays null when it is read.
        if (!mHasInited && RuntimeContext.sApplicationContext != null) {
            init(RuntimeContext.sApplicationContext);
        }
    }

    /**
     * 增加计数器
     * @param key 标记
     * @return 自增以后的值
     */
    @SuppressLint("CommitPrefEdits")
    public static synchronized int increase(String key) {
        // A null or empty key returns 0 and stores nothing. The class-level lock is the same one
        // init uses, but it serialises callers only within this process.
        if(null == key || "".equals(key)){
            return 0;
        }

        ensureInit();

        // Overflow wraps silently.
        int counter = sSharedPreferences.getInt(key, 0);
        // Example: an absent key reads as 0, is stored as 1 and returns 1.
        ++counter;
        SharedPreferences.Editor editor = sSharedPreferences.edit();
        editor.putInt(key, counter);

        //异步写文件
        applySharedPreference(editor);

        editor = null;
        return counter;
    }

    /**
     * 减少计数器
     * @param key 标记
     * @return 自减以后的值
     */
    @SuppressLint("CommitPrefEdits")
    public static synchronized int decrease(String key) {
        if (null == key || "".equals(key)) {
            return 0;
        }

        ensureInit();

        int counter = sSharedPreferences.getInt(key, 0);
        // Example: an absent key reads as 0 and is stored and returned as -1.
        --counter;
        SharedPreferences.Editor editor = sSharedPreferences.edit();
        editor.putInt(key, counter);

        //异步写文件
        applySharedPreference(editor);

        editor = null;
        return counter;
    }

    /**
     * 设置Long型开关
     *
     * @param key
     * @param value
     */
    @SuppressLint("CommitPrefEdits")
    public static void setLongValue(String key, long value) {
        if (null == key || "".equals(key)) {
            return;
        }
        // The default value-1 always differs from value, so an absent key never matches and is
        // written. Example: value 5 with no key reads 4, so 5 is stored.
        if (getLongValue(key, value - 1) == value) {
            return;
        }
        ensureInit();

        SharedPreferences.Editor editor = sSharedPreferences.edit();
        editor.putLong(key, value);
        applySharedPreference(editor);
        editor = null;
    }

    //    同步等待结果，这个只能用在那些子线程立即读取这些操作的里面，其他的严禁用，容易引起主线程卡死
    public static void setLongValueSync(String key, long value) {
        if (null == key || "".equals(key)) {
            return;
        }
        // commit() blocks until the write reaches disk.
        ensureInit();
        // Unlike the other setters, there is no equality check, so each call writes.
        SharedPreferences.Editor editor = sSharedPreferences.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    /**
     * 设置int型开关
     * 
     * @param key
     * @param value
     */
    public static void setIntValue(String key, int value) {
        if (null == key || "".equals(key)) {
            return;
        }
        // Same skip rule as setLongValue: an absent key reads value-1 and is always written.
        if (getIntValue(key, value - 1) == value) {
            return;
        }
        ensureInit();

        SharedPreferences.Editor editor = sSharedPreferences.edit();
        editor.putInt(key, value);
        applySharedPreference(editor);
        editor = null;
    }

    /** 返回--int型值--指定 key 缺省值  0 */
    public static int getIntValue(String key) {
        if (null == key || "".equals(key)) {
            return 0;
        }

        ensureInit();
        // An absent key reads as 0, just like a null or empty key.
        return sSharedPreferences.getInt(key, 0);
    }

    /** 返回--int型值--指定 key 缺省值  defValue */
    public static int getIntValue(String key, int defValue) {
        if (null == key || "".equals(key)) {
            return defValue;
        }

        ensureInit();
        return sSharedPreferences.getInt(key, defValue);
    }

    /** 返回--long型值--指定缺省值-1 */
    public static long getLongValue(String key) {
        if (null == key || "".equals(key)) {
            // A null or empty key gives 0, but an absent key gives -1.
            return 0;
        }

        ensureInit();
        return sSharedPreferences.getLong(key, -1);
    }

    /** 返回--long型值--指定缺省值defValue */
    public static long getLongValue(String key, long defValue) {
        if (null == key || "".equals(key)) {
            // An empty key returns 0 here, not defValue.
            return 0;
        }

        ensureInit();
        return sSharedPreferences.getLong(key, defValue);
    }

    /**
     * 设置float型开关
     * @param key
     * @param value
     */
    public static void setFloatValue(String key, float value) {
        if (null == key || "".equals(key)) {
            return;
        }
        // NaN never equals value, so an absent key always triggers the write.
        if (getFloatValue(key, Float.NaN) == value) {
            return;
        }
        ensureInit();

        SharedPreferences.Editor editor = sSharedPreferences.edit();
        editor.putFloat(key, value);
        applySharedPreference(editor);
        editor = null;
    }

    /** 返回--float型值--指定缺省值-1*/
    public static float getFloatValue(String key) {
        if (null == key || "".equals(key)) {
            // A null or empty key gives 0; an absent key gives -1.
            return 0;
        }

        ensureInit();

        return sSharedPreferences.getFloat(key, -1);
    }

    /** 返回--float型值--指定缺省值defValue */
    public static float getFloatValue(String key, float defValue) {
        if (null == key || "".equals(key)) {
            // An empty key returns 0 here, not defValue.
            return 0;
        }
        ensureInit();
        return sSharedPreferences.getFloat(key, defValue);
    }

    /**
     * 设置布尔值
     * 
     * @param key
     * @param value
     */
    public static void setBoolean(String key, boolean value) {
        if (null == key || "".equals(key)) {
            return;
        }
        // Reading with the opposite default means an absent key never matches, so the first call
        // always writes.
        if (getBoolean(key, !value) == value) {
            return;
        }
        ensureInit();

        SharedPreferences.Editor editor = sSharedPreferences.edit();
        editor.putBoolean(key, value);
        applySharedPreference(editor);
        editor = null;
    }

    /**
     * 谨慎使用，请注意时机。这个是会对ui线程产生明显影响的。
     */
    public static void commit() {
        // Before init there is nothing to commit and the call does nothing; otherwise it commits
        // an edit with no changes and waits for it.
        if (sSharedPreferences != null) {
            sSharedPreferences.edit().commit();
        }
    }

    /**
     * 查询布尔值
     * 
     * @param key
     * @param defValue
     * @return
     */
    public static boolean getBoolean(String key, boolean defValue) {
        // A null or empty key returns defValue without initialising.
        if (null == key || "".equals(key)) {
            return defValue;
        }

        ensureInit();

        return sSharedPreferences.getBoolean(key, defValue);
    }

    /**
     * 设置字符串值
     * 
     * @param key
     * @param value
     */
    public static void setStringValue(String key, String value) {
        if (null == key || "".equals(key)) {
            return;
        }
        // The default is picked to differ from value (an empty string for a null value, null for a
        // non-null value), so an absent key never counts as equal.
        if (StringUtils.equal(getStringValue(key, value == null ? "" : null), value)) {
            return;
        }

        ensureInit();

        // Runs only when a write is going ahead, so unchanged values skip the length check.
        checkStringValueInvalid(key, value);

        SharedPreferences.Editor editor = sSharedPreferences.edit();
        editor.putString(key, value);
        applySharedPreference(editor);
        editor = null;
    }

    private static void checkStringValueInvalid(String key, String value) {
        // Null and empty values are never checked.
        if (null == value || "".equals(value)) {
            return;
        }

        // Only debuggable builds check. A key or value longer than 150 characters throws before
        // the write, unless the key is one of the two exempt keys or starts with key_dp_report.
        if (RuntimeContext.sIsDebuggable) {
            String keyAccountToken = "f809867cfc1983b3a1c87a84e66ed953";
            String keyLastAccountToken = "last" + keyAccountToken;
            if (!key.equals(keyAccountToken)
                    && !key.equals(keyLastAccountToken) && !key.startsWith("key_dp_report")
                    && (key.length() > 150 || value.length() > 150)) {
                MLog.error("SettingFlags", "存入SP的String超过150个字符 %s", key);
                throw new RuntimeException("存入SP的String超过150个字符: " + key + ":" + value);
            }
        }
    }

    /**
     * 本地是否包含保存的key
     * @param key key
     * @return true查找到
     */
    public static boolean containKey(String key){
        ensureInit();
        // Unlike the other accessors, the key is not checked for null or empty.
        return sSharedPreferences.contains(key);
    }

    /**
     * 移除本地已经保存过的
     * @param key
     */
    public static void removeKey(String key){
        ensureInit();

        // Checks for the key first so an absent key causes no editor or apply.
        if(!containKey(key))    return;

        SharedPreferences.Editor editor = sSharedPreferences.edit();
        editor.remove(key);
        applySharedPreference(editor);
    }

    /**
     * 查询字符串值
     * 
     * @param key
     * @return
     */
    public static String getStringValue(String key) {
        if (null == key || "".equals(key)) {
            return "";
        }

        ensureInit();

        return sSharedPreferences.getString(key, "");
    }

    /**
     * 查询字符串值
     * 
     * @param key
     * @return
     */
    public static String getStringValue(String key,String defaultVal) {
        if (null == key || "".equals(key)) {
            // A null or empty key returns an empty string, not defaultVal.
            return "";
        }

        ensureInit();

        return sSharedPreferences.getString(key, defaultVal);
    }

    /**
     * 设置计数器值
     *
     * 注：通常使用getCounter获取时，如果返回-1则说明未初始化
     *
     * @param key
     * @param counter
     */
    @SuppressLint("CommitPrefEdits")
    public static void setCounterValue(String key, int counter) {
        if (null == key || "".equals(key)) {
            return;
        }

        // Compares against getCounter's default of -1. For example, setting -1 on an absent key is
        // skipped and leaves it absent.
        if (getCounter(key) == counter) {
            return;
        }

        ensureInit();

        SharedPreferences.Editor editor = sSharedPreferences.edit();
        editor.putInt(key, counter);
        applySharedPreference(editor);
        editor = null;
    }

    /**
     * 查询计数器
     * 
     * @param key
     * @return
     */
    public static int getCounter(String key) {
        if (null == key || "".equals(key)) {
            return -1;
        }

        ensureInit();

        // -1 marks a counter that was never set.
        return sSharedPreferences.getInt(key, -1);
    }

    /**
     * 清空计数器
     * 
     * @param key
     */
    @SuppressLint("CommitPrefEdits")
    public static void resetCounter(String key) {
        // Writes 0 without comparing, so an already zero or absent counter is still written.
        if (null == key || 0 == key.length()) {
            return;
        }

        ensureInit();

        SharedPreferences.Editor editor = sSharedPreferences.edit();
        editor.putInt(key, 0);
        applySharedPreference(editor);
    }

    /**
     * 清空多个计数器
     *
     * @param keys
     */
    @SuppressLint("CommitPrefEdits")
    public static void resetCounter(String[] keys) {
        if (null == keys || 0 == keys.length) {
            return;
        }

        ensureInit();

        SharedPreferences.Editor editor = sSharedPreferences.edit();
        boolean hasChange = false; //去掉无效请求
        // All valid keys share one editor, so a single apply writes them together. Null and empty
        // entries are skipped.
        for (String key : keys) {
            if (null == key || "".equals(key)) {
                continue;
            }

            editor.putInt(key, 0);
            hasChange = true;
        }

        // If no key was usable, nothing is applied.
        if (hasChange) {
            applySharedPreference(editor);
        }

        editor = null;
    }

    /**
     * 清空多个计数器
     * @param map key: 需要清除的sp的key值，value：需要设置的值
     */
    @SuppressLint("CommitPrefEdits")
    public static void resetCounter(Map<String, Integer> map) {
        if (null == map || map.isEmpty()) {
            return;
        }

        ensureInit();

        SharedPreferences.Editor editor = sSharedPreferences.edit();
        boolean hasChange = false; //去掉无效请求
        Iterator<Map.Entry<String, Integer>> iterator = map.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Integer> entry = iterator.next();
            String key = entry.getKey();
            Integer val = entry.getValue();
            if (null == key || "".equals(key)) {
                continue;
            }

            // A null map value stores 0.
            editor.putInt(key, val == null ? 0 : FP.orInt(val));
            hasChange = true;
        }

        if (hasChange) {
            applySharedPreference(editor);
        }

        editor = null;
    }

    public static Map<String, ?> getCopyAll() {
        // Returns null before initialisation instead of starting it, unlike the other accessors.
        if (!hasInited()) {
            return null;
        }
        ensureInit();
        return sSharedPreferences.getAll();
    }

    /**
     * Single write path for the asynchronous setters; a null editor is ignored.
     */
    private static void applySharedPreference(SharedPreferences.Editor editor) {
        if (editor == null) {
            return;
        }

        editor.apply();
    }
}
