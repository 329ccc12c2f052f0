/*
 * Remembers which documents a user has downloaded, keyed by user id, remote URL and version, in
 * the DocumentRecord table from DBHelper. saveDocRecord stores a row after a download, and
 * changeDocState later matches that row to mark a document as downloaded and give it its local
 * path.
 */
package com.teltetec.babaoti.helper;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.teltetec.babaoti.beans.DocumentItem;
import com.teltetec.babaoti.entities.DocumentRecord;
import com.teltetec.babaoti.util.FileUtils;
import com.teltetec.babaoti.util.Utility;

import java.util.List;

public class DocumentHelper {
    private static final String TAG = "DocumentHelper";

    /**
     * The value strings are the codes held in a document's down_status.
     */
    public enum DOC_STATE {
        NOT_PURCHASED("0"),
        UNDOWNLOAD("1"),
        DOWNLOAD("2");

        public String value;

        DOC_STATE(String value) {
            this.value = value;
        }
    }

    /**
     * Only documents with status "1" (UNDOWNLOAD) are checked. When a record matches, the status
     * becomes "2" and the local path is set; otherwise the document is left unchanged.
     */
    public void changeDocState(String uid, DocumentItem doc) {
        if (doc.getDown_status().equals("1")) {
            DocumentRecord record = getDcoRecord(uid, doc);

            if (record != null) {
                doc.setLocal_file_path(record.getLocal_url());
                doc.setDown_status(DOC_STATE.DOWNLOAD.value);
            }
        }
    }

    /**
     * A new UUID is made per call, so two calls for the same document give two different paths.
     */
    public String getDocSavePath(String uid, DocumentItem doc) {
        String filename = Utility.getUUID();

        return FileUtils.getFileDownloadPath(uid, filename);
    }

    /**
     * Always inserts a new row, so saving the same document twice stores two records.
     */
    public void saveDocRecord(String uid, DocumentItem documentItem) {
        DbUtils db = DBHelper.getDbUtils();

        DocumentRecord record = new DocumentRecord();
        record.setLocal_url(documentItem.getLocal_file_path());
        record.setRemote_url(documentItem.getData_src());
        record.setUid(uid);
        record.setVersion(documentItem.getData_version());
        try {
            db.save(record);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * All three fields must match. The first matching row is returned, and null is returned when
     * none match or the query throws.
     */
    public DocumentRecord getDcoRecord(String uid, DocumentItem documentItem) {
        DbUtils db = DBHelper.getDbUtils();

        try {
            List<DocumentRecord> list = db.findAll(Selector.from(DocumentRecord.class).where("uid", "=", uid)
                    .and("remote_url", "=", documentItem.getData_src())
                    .and("version", "=", documentItem.getData_version()));

            if (list != null && list.size() > 0) {
                return list.get(0);
            }
        } catch (DbException e) {
            e.printStackTrace();
        }

        return null;
    }
}
