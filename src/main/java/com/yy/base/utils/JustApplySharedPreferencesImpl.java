/*
 * Wraps a preferences store so that, for some files picked by name, synchronous commits made on
 * the main thread become asynchronous applies. The constructor sorts the file by its name into a
 * white list, a black list or neither. edit() then reads that result: only black-listed files get
 * their editor wrapped in MyEditor, which forwards every change to the original editor and
 * reroutes commit(). Other files get the superclass editor unchanged. The file name and mode are
 * kept so the wrapper can log which file committed.
 */
package com.yy.base.utils;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.Nullable;

import com.yy.base.env.RuntimeContext;
import com.yy.base.logger.MLog;
import com.yy.base.taskexecutor.YYTaskExecutor;
import com.yy.hago.xlog.KLogUtils;

import java.io.File;
import java.util.Set;

/**
 * 尽量都用apply，不要在SP文件上加锁
 */
public class JustApplySharedPreferencesImpl extends SharedPreferencesImpl{
    private static final String CRASH_SHARED = "Crash";
    private static final String CRASH_ANR_SHARED = "ANRDB";
    /**
     * Set once in the constructor through an else-if chain, so at most one of the two flags is
     * ever true.
     */
    private boolean inWhiteList;
    private boolean inBlackList;
    private String fileName;
    private int mode;
    private static final String LOCALE_LANGUAGE_CONFIG = "locale_language_config";

    private static final String FACEBOOK_EXPERIMENTATION_CONFIGURATION = "ExperimentationConfiguration";

    @SuppressLint("ApplySharedPref")
    public static final class MyEditor implements SharedPreferences.Editor{
        private SharedPreferences.Editor originEditor;
        private String fileName;
        private int mode;
        public MyEditor(SharedPreferences.Editor editor, String fileName, int mode){
            this.originEditor = editor;
            this.fileName = fileName;
            this.mode = mode;
        }
        @Override
        public SharedPreferences.Editor putString(String key, @Nullable String value) {
            originEditor.putString(key, value);
            return this;
        }

        @Override
        public SharedPreferences.Editor putStringSet(String key, @Nullable Set<String> values) {
            originEditor.putStringSet(key, values);
            return this;
        }

        @Override
        public SharedPreferences.Editor putInt(String key, int value) {
            originEditor.putInt(key, value);
            return this;
        }

        @Override
        public SharedPreferences.Editor putLong(String key, long value) {
            originEditor.putLong(key, value);
            return this;
        }

        @Override
        public SharedPreferences.Editor putFloat(String key, float value) {
            originEditor.putFloat(key, value);
            return this;
        }

        @Override
        public SharedPreferences.Editor putBoolean(String key, boolean value) {
            originEditor.putBoolean(key, value);
            return this;
        }

        @Override
        public SharedPreferences.Editor remove(String key) {
            originEditor.remove(key);
            return this;
        }

        @Override
        public SharedPreferences.Editor clear() {
            originEditor.clear();
            return this;
        }

        /**
         * On the main thread the result is always true, because apply() reports no outcome and the
         * write finishes later. Off the main thread the inner commit's own success flag is
         * returned. In gray builds every commit is logged, whichever thread it runs on.
         */
        @Override
        public boolean commit() {
            if (RuntimeContext.isInGray()) {
                MLog.info("JustApplySharedPreferencesImpl", "commit fileName:%s, %d", fileName, mode);
            }
            // on the main thread, commit is downgraded to apply
            if (YYTaskExecutor.isMainThread())
            {
                originEditor.apply();
                return true;
            }
            else
            {
                return originEditor.commit();
            }
        }

        @Override
        public void apply() {
            originEditor.apply();
        }
    }

    public JustApplySharedPreferencesImpl(File file, int mode) {
        super(file, mode);
        // A null file yields an empty name, which matches none of the checks below and leaves both
        // flags false, so edit() returns the plain editor.
        String fileName = file != null ? file.getName() : "";
        fileName = fileName == null ? "" : fileName;

        this.fileName = fileName;
        this.mode = mode;

        // Names such as "Crash_info" or "ANRDB_1" match by prefix and are white-listed, while
        // "locale_language_config" must match exactly. "ExperimentationConfiguration_x", or any
        // name containing "com.facebook" such as "com.facebook.sdk.prefs", is black-listed.
        // White-list checks run first.
        if (fileName.startsWith(CRASH_SHARED) || fileName.startsWith(CRASH_ANR_SHARED)) {
            inWhiteList = true;
        } else if (fileName.equals(LOCALE_LANGUAGE_CONFIG)) {
            inWhiteList = true;
        } else if (fileName.startsWith(FACEBOOK_EXPERIMENTATION_CONFIGURATION)) {
            inBlackList = true;
        } else if (fileName.contains("com.facebook")) {
            inBlackList = true;
        }

        // The file name is logged only in gray builds, and only once the log system is
        // initialized.
        if (RuntimeContext.isInGray() && KLogUtils.isInitialized()) {
            if (KLogUtils.isInitialized()) {
                MLog.info("JustApplySharedPreferencesImpl", "file:%s", fileName);
            } else if (RuntimeContext.isLocalBuild()) {
                Log.i("JustApplySharedPreferencesImpl", "file:" + fileName);
            }
        }
    }

    @Override
    public SharedPreferences.Editor edit() {
        SharedPreferences.Editor editor = super.edit();
        // A null editor from the superclass is passed straight back without wrapping.
        if (editor == null) return editor;

        if (inWhiteList) {
            return editor;
        } else if(inBlackList) {
            return new MyEditor(editor, fileName, mode);
        } else {
            return editor;
        }

    }
}
