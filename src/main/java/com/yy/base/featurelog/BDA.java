/*
 * Writes one analytics log line as a JSON-style string through MLog.info under the caller's tag.
 * BDABuilder collects a tag, room, game and scene data plus a status. build() checks these only in
 * debuggable runs, copies them into a fresh Model and logs Model.toString(). The app block is
 * always present; the room, game and scene blocks each appear only when both of their strings are
 * non-empty.
 */
package com.yy.base.featurelog;

import android.os.Build;

import com.yy.base.env.RuntimeContext;
import com.yy.base.logger.MLog;
import com.yy.base.utils.StringUtils;
import com.yy.base.utils.SystemUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * <pre>
 * 大数据日志
 * </pre>
 *
 */
public class BDA {

    /**
     * Language, OS release and device model are read from the system each time a Model is created,
     * which happens once per build() call.
     */
    private static class Model {
        private String tag;
        // ctx -app
        private String lang = SystemUtils.getLangAndCountry();
        private String ver = "libNt-1.4.8";
        private String os = Build.VERSION.RELEASE;
        private String phoneType = Build.MODEL;
        // ctx - room
        private String roomId;
        private String roomName;
        // ctx - game
        private String gameId;
        private String gameVersion;
        // scenes
        private String scenesName;
        private String scenesResult;
        //实际使用{@value BDABuilder.ScenesStatus}中的值,默认-1
        private int status = BDABuilder.ScenesStatus.def;

        /**
         * With only a tag "t" set, the output is {"tag":"t","ctx-app":{...}}, because the other
         * three blocks are empty and add nothing.
         */
        @Override
        public String toString() {
            // Each block that is present carries its comma in front, so the output stays valid
            // JSON whichever blocks are empty.
            return "{" +
                    "\"tag\":\"" + tag + "\"" +
                    formatJsonMiddle(appJson()) + formatJsonMiddle(roomJson()) + formatJsonMiddle(gameJson()) + formatJsonMiddle(scenesJson()) +
                    "}";
        }

        /**
         * An empty block yields "", and any other block gets a leading comma, which keeps the
         * separators right between the fixed tag and the blocks that follow.
         */
        private String formatJsonMiddle(String blockJson) {
            return StringUtils.isEmpty(blockJson) ? "" : "," + blockJson;
        }

        private String appJson() {
            return "\"ctx-app\":" + "{" +
                    "\"ver\":\"" + ver + "\"," +
                    "\"os\":\"" + os + "\"," +
                    "\"lang\":\"" + lang + "\"," +
                    "\"phoneType\":\"" + phoneType + "\"" +
                    "}";
        }

        /**
         * If either the id or the name is empty, the whole room block is dropped, not written with
         * one field.
         */
        private String roomJson() {
            return (StringUtils.isEmpty(roomId) || StringUtils.isEmpty(roomName) ? "" : "\"ctx-room\":{" +
                    "\"id\":\"" + roomId + "\"," +
                    "\"name\":\"" + roomName + "\"" +
                    "}");
        }

        private String gameJson() {
            return (StringUtils.isEmpty(gameId) || StringUtils.isEmpty(gameVersion) ? "" : "\"ctx-game\":{" +
                    "\"id\":\"" + gameId + "\"," +
                    "\"ver\":\"" + gameVersion + "\"" +
                    "}");
        }

        /**
         * Status is written as a quoted string, so status 1 comes out as "status":"1".
         */
        private String scenesJson() {
            return (StringUtils.isEmpty(scenesName) || StringUtils.isEmpty(scenesResult) ? ""
                    : "\"ctx-scenes\":{" +
                    "\"name\":\"" + scenesName + "\"," +
                    "\"result\":\"" + scenesResult + "\"," +
                    "\"status\":\"" + status + "\"" +
                    "}");
        }
    }

    /**
     * Each setter stores its values and returns this for chaining; calling one twice keeps only
     * the last values.
     */
    public static class BDABuilder {
         private String mTag;
         private String mRoomId;
         private String mRoomName;
         private String mGameId;
         private String mGameVersion;
         private String mScenesName;
         private String mScenesResult;
         //{@link ScenesStatus}的值
         private int mStatus = ScenesStatus.def;

         /**
          * Returns a new builder on every call, so builders share no state.
          */
         public static BDABuilder instance() {
            return new BDABuilder();
        }

        public BDABuilder tag(String tag) {
            mTag = tag;
            return this;
        }

        public BDABuilder room(String id, String name) {
            mRoomId = id;
            mRoomName = name;
            return this;
        }

        public BDABuilder game(String id, String version) {
            mGameId = id;
            mGameVersion = version;
            return this;
        }

        public BDABuilder scenes(String name, String result) {
            mScenesName = name;
            mScenesResult = result;
            return this;
        }

        public BDABuilder scenesStatus(int status) {
            mStatus = status;
            return this;
        }

        /**
         * Checks run only in debuggable runs; elsewhere a missing tag is logged as-is and a
         * missing scene name or result simply drops the scene block.
         */
        public void build() {
            if (RuntimeContext.sIsDebuggable) {
                if (StringUtils.isEmpty(mTag)) {
                    throw new RuntimeException("please invoke tag()");
                }
                if (StringUtils.isEmpty(mScenesName) || StringUtils.isEmpty(mScenesResult)) {
                    throw new RuntimeException("大数据日志场景名称 和 结果 不能为空！！！！");
                }
            }
            Model log = new Model();
            log.tag = mTag;

            log.roomId = mRoomId;
            log.roomName = mRoomName;

            log.gameId = mGameId;
            log.gameVersion = mGameVersion;

            log.scenesName = mScenesName;
            log.scenesResult = mScenesResult;

            log.status = mStatus;

            // The JSON is built once and logged at info level under the same tag that was written
            // into it.
            String logContent = log.toString();
            MLog.info(mTag, logContent);
        }

        //默认值即-1是合法值
        @Retention(RetentionPolicy.SOURCE)
        public @interface ScenesStatus {
            /**
             * The default -1 is a valid value, so a status that was never set is still written
             * whenever the scene block appears.
             */
            int sucess = 1, fail = 0, def = -1;
        }
    }
}
