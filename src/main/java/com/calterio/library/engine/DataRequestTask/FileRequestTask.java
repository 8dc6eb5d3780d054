/*
 * Loads a whole local file, whose path is held in the task's URL field, into a byte array as the
 * task's response. deal() sets the state to running, then ends in finished with onRequestComplete,
 * or in error with onRequestException. Empty paths, missing files and zero-length files are
 * rejected before the file is opened, and the stream is closed whenever it was opened.
 */
package com.calterio.library.engine.DataRequestTask;

import com.calterio.utility.MfwLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * file request task
 */
public class FileRequestTask extends DataRequestTask {
    public static final String LOG_TAG = "FILE_REQUEST_TASK";

    /**
     * response data
     */
    protected byte[] mResponseData = null;

    /**
     * Also drops the file bytes, so a reused task does not return the previous file's data.
     */
    @Override
    public void clear() {
        super.clear();

        mResponseData = null;
    }

    /**
     * constructor
     */
    public FileRequestTask() {
        super();
    }

    @Override
    public byte[] getResponse() {
        return mResponseData;
    }

    @Override
    public void setResponse(byte[] data) {
        this.mResponseData = data;
    }

    @Override
    public void deal() {
        // Resetting the exception here means getException reflects only this call.
        mState = DataRequestTask.STATE_RUNNING;
        mTaskException = null;
        File bmpFile = null;

        if ((mUrl == null) || ((mUrl.length() == 0))) {
            // The exception is only created when a listener is set; with none, only the state
            // records the error.
            mState = DataRequestTask.STATE_ERROR;
            if (this.mTaskListener != null) {
                mTaskException = new DataRequestTaskException(
                        "url is empty");
                mTaskListener.onRequestException(this);
            }
            return;
        }

        bmpFile = new File(mUrl);
        if (bmpFile.exists() == false) {
            mState = DataRequestTask.STATE_ERROR;
            if (this.mTaskListener != null) {
                mTaskException = new DataRequestTaskException("[" + mUrl + "]"
                        + "file is not exists");
                mTaskListener.onRequestException(this);
            }
            return;
        }

        long fileLength = bmpFile.length();
        if (fileLength == 0) {
            mState = DataRequestTask.STATE_ERROR;
            if (this.mTaskListener != null) {
                mTaskException = new DataRequestTaskException("file size is 0");
                mTaskListener.onRequestException(this);
            }
            return;
        }

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(bmpFile);
            // The buffer is sized from the length taken before opening.
            mResponseData = new byte[(int) fileLength];
            // A single read may return fewer bytes than asked for, or -1 at end of file; either is
            // treated as an error and not retried. For example, a 10-byte file read as 6 bytes
            // fails.
            if (fis.read(mResponseData) != fileLength) {
                mState = DataRequestTask.STATE_ERROR;
                if (this.mTaskListener != null) {
                    mTaskException = new DataRequestTaskException(
                            "Read File Unknown Exception");
                    mTaskListener.onRequestException(this);
                }
                return;
            }

            if ((mResponseData == null) || (mResponseData.length <= 0)) {
                mState = DataRequestTask.STATE_ERROR;
                mTaskException = new DataRequestTaskException(-1, "请求数据为空", mUrl,
                        "请求数据为空");
            } else {
                mState = DataRequestTask.STATE_FINISHED;
            }

            // Exactly one callback follows, chosen by whether an exception was recorded just
            // above.
            if (mTaskListener != null) {
                if (mTaskException != null) {
                    mTaskListener.onRequestException(this);
                } else {
                    mTaskListener.onRequestComplete(this);
                }
            }
        } catch (Exception e) {
            mState = DataRequestTask.STATE_ERROR;
            if (this.mTaskListener != null) {
                mTaskException = new DataRequestTaskException(e.toString());
                mTaskListener.onRequestException(this);
            }
        } catch (OutOfMemoryError oe) {
            mState = DataRequestTask.STATE_ERROR;
            if (this.mTaskListener != null) {
                mTaskException = new DataRequestTaskException(oe.toString());
                mTaskListener.onRequestException(this);
            }
        } finally {
            // A failure to close is only logged and does not change the state already set.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                	MfwLog.e(LOG_TAG, "close", e);
                }
            }
        }
    }

}
