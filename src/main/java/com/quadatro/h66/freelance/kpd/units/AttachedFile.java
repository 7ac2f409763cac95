/*
 * Describes one file attached to a question, built either from separate values or from a server
 * JSON object; ChatMessage and Question create these through their addFiles methods.
 */
package com.quadatro.h66.freelance.kpd.units;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class AttachedFile implements Serializable {

    private static final String TAG = AttachedFile.class.getSimpleName();

    private String fileId;
    private String fileQuestionId;
    private String filePath;
    private String createdAt;

    public String getFileId() {
        return fileId;
    }

    public String getFileQuestionId() {
        return fileQuestionId;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public AttachedFile(String fId, String fQid, String fPath, String fDate){
        this.fileId = fId;
        this.fileQuestionId = fQid;
        this.filePath = fPath;
        this.createdAt = fDate;
    }

    /**
     * Keys are read in order and errors are only logged. A missing file_path still yields an
     * object with fileId and fileQuestionId set and the other two fields null.
     */
    public AttachedFile(JSONObject jObj){
        try {
            this.fileId = jObj.getString("file_id");
            this.fileQuestionId = jObj.getString("file_question_id");
            this.filePath = jObj.getString("file_path");
            this.createdAt = jObj.getString("created_at");
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "Error creating file");
        }
    }
}
