/*
 * Runnable that makes sure the first post's voice message is on local storage. It downloads the
 * message when the download record is missing or unfinished, or its file is gone, and trims the
 * audio folder when it grows too large.
 */
package com.zl.bulogame.ui;

import com.zl.bulogame.download.DownloadInfo;
import com.zl.bulogame.download.DownloadTask;
import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.util.Logger;

import java.io.File;

class InvitationDetail$13 implements Runnable
{
    final InvitationDetail detail;

    InvitationDetail$13(com.zl.bulogame.ui.InvitationDetail detail)
    {
        this.detail = detail;
    }

    public void run()
    {
        // Runs only when there is at least one item whose audio URL is non-null and non-empty;
        // otherwise nothing happens.
        if ((this.detail.items.size() > 0) && (this.detail.items.get(0).getAudio() != null) && (!"".equals(this.detail.items.get(0).getAudio())))
        {
            String audio = this.detail.items.get(0).getAudio();
            String audioDir = AppUtil.getStorageDir(this.detail.getApplicationContext(), "audio");
            // The local name is the text after the last slash, e.g. "x/y/v.amr" gives "v.amr";
            // with no slash lastIndexOf is -1, so the whole URL is used.
            String fileName = audio.substring(1 + audio.lastIndexOf("/"));
            File file = new File(audioDir, fileName);
            DownloadInfo info = this.detail.downloadManager.getDownloadInfo(audio);
            if ((info != null) && (info.getStatus() == DownloadInfo.STATUS_COMPLETE) && (file.exists()))
            {
                this.detail.voicePlayed = true;
            }
            else
            {
                Logger.log(InvitationDetail.TAG, "下载语音");
                new DownloadTask(this.detail.getApplicationContext(), audio, "", "语音留言", file.getAbsolutePath()).start();
            }
            // The limit 2097152 is 2 × 1024 × 1024; the file name just resolved is passed along to
            // the trimming call.
            if (AppUtil.getDirSize(audioDir) > 2097152L)
            {
                Logger.log(InvitationDetail.TAG, "语音文件夹过大, 删除文件");
                AppUtil.trimOldFiles(audioDir, fileName);
            }
        }
    }
}
