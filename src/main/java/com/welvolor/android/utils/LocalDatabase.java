/*
 * Keeps saved login accounts and chat messages in a SQLite file named "user" under the SDK cache
 * folder, opened once by the singleton. Every query and write is scoped to the current SdkConfig
 * channel, and message reads and writes also to the logged-in user's uid and the current role id.
 * If opening fails the database field stays null, and each data method then returns an empty list
 * or null, or does nothing.
 */
package com.welvolor.android.utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welvolor.android.core.SdkConfig;
import com.welvolor.android.data.BRLoginResult;
import com.welvolor.android.data.BRMessage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class LocalDatabase {
    /**
     * Backticks are needed because update is an SQL keyword; column order does not matter since
     * toRecord and toMessage look columns up by name.
     */
    private static final String[] recordColumns = new String[]{"`channel`", "`user_id`", "`account`", "`password`", "`update`"};
    private static final String[] messageColumns = new String[]{"`channel`", "`user_id`", "`role_id`", "`message`", "`extras`", "`sender`", "`msgtype`", "`update`"};
    /**
     * Built when the class loads, so BRUtils.getCacheDir must already work when getInstance is
     * first called.
     */
    private static LocalDatabase instance = new LocalDatabase();
    private SQLiteDatabase database;

    public static LocalDatabase getInstance() {
        return instance;
    }

    private LocalDatabase() {
        try {
            File file = new File(BRUtils.getCacheDir(), "user");
            // Creates the parent folder and an empty file; openOrCreateDatabase then sets it up as
            // a new database.
            if ((!file.getParentFile().exists() && !file.getParentFile().mkdirs()) ||
                    (!file.exists() && !file.createNewFile())) {
                throw new IOException(file.getAbsolutePath());
            }
            database = SQLiteDatabase.openOrCreateDatabase(file, null);
        } catch (Throwable throwable) {
            BRLogger.e(throwable, "Failed to create");
            // Leaving database null is what every isEmpty(database) guard below tests for.
            return;
        }
        database.execSQL("CREATE TABLE IF NOT EXISTS record(`channel` TEXT, `user_id` TEXT, `account` TEXT, `password` TEXT, `update` LONG);");
        // Makes INSERT OR REPLACE in saveRecord overwrite the row with the same channel, user id
        // and account, refreshing its password and time instead of adding a row.
        database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS user_unique ON record(`channel`, `user_id`, `account`)");
        // The table is created without msgtype; the ALTER adds it on the first run and throws on
        // later runs because the column exists, which the empty catch absorbs.
        database.execSQL("CREATE TABLE IF NOT EXISTS message(`channel` TEXT, `user_id` TEXT, `role_id` TEXT, `message` TEXT, `extras` TEXT, `sender` TEXT, `update` LONG);");
        try {
            database.execSQL("ALTER TABLE message ADD COLUMN `msgtype` TEXT");
        } catch (Throwable ignore) {

        }
    }

    /**
     * getRecords returns an empty list when the database is missing or has no rows for this
     * channel, so null comes back in both cases.
     */
    public static AccountRecord getLatestRecord() {
        if (BRUtils.isEmpty(getRecords())) {
            return null;
        }

        String channel = SdkConfig.getChannel();
        Cursor cursor = getInstance().database.query("record", recordColumns,
                "`channel` = ?", new String[]{channel}, null, null, "`update` DESC");
        if (BRUtils.isEmpty(cursor) || cursor.getCount() == 0) {
            if (BRUtils.isNotEmpty(cursor)) {
                cursor.close();
            }
            return null;
        }
        AccountRecord accountRecord = null;
        // Only the first row is read; with update DESC that is the most recently saved account.
        if (cursor.moveToNext()) {
            accountRecord = toRecord(cursor);
        }
        cursor.close();
        return accountRecord;
    }

    /**
     * One AccountRecord per row of the current channel, newest first.
     */
    public static List<AccountRecord> getRecords() {
        List<AccountRecord> records = new ArrayList<>();
        if (BRUtils.isEmpty(getInstance().database)) {
            return records;
        }
        String channel = SdkConfig.getChannel();
        Cursor cursor = getInstance().database.query("record", recordColumns,
                "`channel` = ?", new String[]{channel}, null, null, "`update` DESC");
        if (BRUtils.isEmpty(cursor) || cursor.getCount() == 0) {
            if (BRUtils.isNotEmpty(cursor)) {
                cursor.close();
            }
            return records;
        }
        while (cursor.moveToNext()) {
            records.add(toRecord(cursor));
        }
        cursor.close();
        return records;
    }

    /**
     * Offset counts back from the newest message: offset 0, limit 20 yields the 20 newest and
     * offset 20 the 20 before those; the list is then reversed so the oldest comes first.
     */
    public static List<BRMessage> getMessages(int offset, int limit) {
        List<BRMessage> records = new ArrayList<>();
        if (BRUtils.isEmpty(getInstance().database)) {
            return records;
        }
        String channel = SdkConfig.getChannel();
        BRLoginResult member = SdkConfig.getLoginResult();
        // Needs login result and role info set in SdkConfig, since both are dereferenced without
        // checks.
        String roleId = SdkConfig.getRoleInfo().getRoleId();
        String userId = member.getData().getUser().getUid();
        Cursor cursor = getInstance().database.query("message", messageColumns,
                "`channel` = ? and `user_id` = ? and `role_id` = ?",
                new String[]{channel, userId, roleId}, null, null,
                "`update` DESC", String.format(Locale.CHINA, "%d, %d", offset, limit));
        if (BRUtils.isEmpty(cursor) || cursor.getCount() == 0) {
            if (BRUtils.isNotEmpty(cursor)) {
                cursor.close();
            }
            return records;
        }
        while (cursor.moveToNext()) {
            records.add(toMessage(cursor));
        }
        cursor.close();
        Collections.reverse(records); // 数据库是最新的消息在前面，需要反转排列
        return records;
    }

    /**
     * Matches the same three columns as the unique index, so at most one row is removed.
     */
    public static void deleteRecord(AccountRecord record) {
        if (BRUtils.isEmpty(getInstance().database) || BRUtils.isEmpty(record)) {
            return;
        }
        String channel = SdkConfig.getChannel();
        getInstance().database.delete("record", "`channel` = ? AND `user_id` = ? AND `account` = ?",
                new String[]{channel, record.userId, record.account});
    }

    /**
     * Rows without account or user id are never stored; the password is stored as given.
     */
    public static void saveRecord(String userId, String account, String password) {
        if (BRUtils.isEmpty(getInstance().database) ||
                BRUtils.isEmpty(account) || BRUtils.isEmpty(userId)) {
            return;
        }
        String channel = SdkConfig.getChannel();
        // Milliseconds since the epoch, which also decides order in getRecords and
        // getLatestRecord.
        String update = String.valueOf(System.currentTimeMillis());
        getInstance().database.execSQL("INSERT OR REPLACE INTO record (`channel`, `user_id`, " +
                        "`account`, `password`, `update`) VALUES (?, ?, ?, ?, ?)",
                new String[]{channel, userId, account, password, update});
    }

    public static void saveMessage(BRMessage message) {
        if (BRUtils.isEmpty(getInstance().database) || BRUtils.isEmpty(message)) {
            return;
        }

        String channel = SdkConfig.getChannel();
        BRLoginResult member = SdkConfig.getLoginResult();
        String roleId = SdkConfig.getRoleInfo().getRoleId();
        String userId = member.getData().getUser().getUid();
        // toMessage maps "user" back to fromUser true and any other value to false.
        String sender = (message.fromUser ? "user" : "service");
        // The message table has no unique index here, so each call inserts a new row.
        getInstance().database.execSQL("INSERT OR REPLACE INTO message (`channel`, " +
                        "`user_id`, `role_id`, `message`, `extras`, `sender`, `msgtype`, `update`) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                new String[]{channel, userId, roleId, message.content,
                        message.extras, sender, message.msgType, "" + message.datetime});
    }

    /**
     * Changes the password on every account row of this uid in the current channel and leaves
     * update untouched, so record order stays the same.
     */
    public static void updatePassword(String uid, String password) {
        if (BRUtils.isEmpty(getInstance().database) || BRUtils.isEmpty(uid)) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("password", password);
        getInstance().database.update("record", values, "`channel` = ? AND `user_id` = ?",
                new String[]{SdkConfig.getChannel(), uid});
    }

    /**
     * getColumnIndex takes the names without backticks; the update time is read as a long.
     */
    private static AccountRecord toRecord(Cursor cursor) {
        int channelIndex = cursor.getColumnIndex("channel");
        int accountIndex = cursor.getColumnIndex("account");
        int passwordIndex = cursor.getColumnIndex("password");
        int updateTimeIndex = cursor.getColumnIndex("update");
        int userIdIndex = cursor.getColumnIndex("user_id");

        AccountRecord record = new AccountRecord();
        record.channel = cursor.getString(channelIndex);
        record.userId = cursor.getString(userIdIndex);
        record.account = cursor.getString(accountIndex);
        record.password = cursor.getString(passwordIndex);
        record.updateTime = cursor.getLong(updateTimeIndex);
        return record;
    }

    private static BRMessage toMessage(Cursor cursor) {
        int msgIndex = cursor.getColumnIndex("message");
        int senderIndex = cursor.getColumnIndex("sender");
        int updateTimeIndex = cursor.getColumnIndex("update");
        int extrasIndex = cursor.getColumnIndex("extras");
        int msgTypeIndex = cursor.getColumnIndex("msgtype");

        BRMessage record = new BRMessage();
        record.content = cursor.getString(msgIndex);
        // Every loaded message gets the send type, whatever its sender.
        record.type = BRMessage.Type.send.type;
        record.fromUser = "user".equals(cursor.getString(senderIndex));
        record.datetime = cursor.getLong(updateTimeIndex);
        record.extras = cursor.getString(extrasIndex);
        record.msgType = cursor.getString(msgTypeIndex);

        return record;
    }

    /**
     * Plain holder for one record row; updateTime is the millisecond value written by saveRecord.
     */
    public static class AccountRecord {
        public String channel;
        public String userId;
        public String account;
        public String password;
        public long updateTime;
    }

}
