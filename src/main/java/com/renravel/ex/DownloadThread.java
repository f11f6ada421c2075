/*
 * Downloads one item's URL over HTTP into a file on external storage on its own thread, resuming
 * from the file's current size with a Range header. The constructor creates the parent directories
 * and starts the thread. run then calls process every five seconds until stop is set by cancel, by
 * a finished or rejected download, or after more than five failed passes. process checks the
 * response's type and size against the item, appends the bytes, reports progress through the
 * item's status text and, on completion, saves the status and updates counters in shared
 * preferences. done passes the item to the app's handler.
 */
package com.renravel.ex;

import android.content.SharedPreferences;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicHeader;

public class DownloadThread extends Thread {

    /**
     * The item being downloaded; its byte count, length, type, status and timestamps are read and
     * written on every pass.
     */
    private DownloadItem di;

    /**
     * Set by process when the item is complete or rejected; run then calls done() to report it and
     * end the loop.
     */
    private boolean done;

    /**
     * Ends both the retry loop in run and the byte-copy loop in process.
     */
    private boolean stop;

    /**
     * Counts passes that ended in an exception; run gives up once it exceeds five.
     */
    private int numErrors;

    /**
     * A pass that is copying leaves its read loop at the next byte, and the bytes written so far
     * are still flushed and recorded.
     */
    public void cancel() {
        stop = true;
    }

    /**
     * Creates each directory level of the file's parent path below the external storage root, one
     * mkdir per level, so a file at root/a/b/x.bin gives root/a and then root/a/b; mkdir on an
     * existing directory does nothing.
     */
    public void prepareDirs() {
        String sddir = Environment.getExternalStorageDirectory().getAbsolutePath();
        String dir = "";
        String folder = di.getFilename();
        File f = new File(folder);
        folder = f.getParent();
        // Strips the storage root so that only the levels below it are rebuilt from sddir.
        if (folder.startsWith(sddir)) folder = folder.substring(sddir.length());
        if (folder.endsWith("/")) folder = folder.substring(0, folder.lastIndexOf("/"));
        String[] sf = folder.split("/");
        for (int i = 0; i < sf.length; i++) {
            dir += "/" + sf[i];
            f = new File(sddir + dir);
            f.mkdir();
        }
    }

    /**
     * The directories must exist before the thread starts, because process creates the file in
     * them; callers must not call start again.
     */
    public DownloadThread(DownloadItem di) {
        this.di = di;
        prepareDirs();
        this.start();
    }

    /**
     * Every exception is swallowed, including an interrupt during sleep, so the loop ends only
     * through stop; the five-second sleep also spaces out retries.
     */
    public void run() {
        while (!this.stop) {
            try {
                // More than five failed passes, meaning six, give up on the item. The following
                // call to process then returns at once because stop is set.
                if (numErrors > 5) {
                    di.setPriority(di.getPriority() + 1);
                    done();
                }
                process();
                if (done) done();
                Thread.sleep(5000);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Setting stop also makes any later call to process return at once.
     */
    private void done() {
        // Tells the app's handler that this download is finished.
        App.getInstance().h.sendMessage(App.getInstance().h.obtainMessage(App.MSGDOWNLOADDONE, di));
        stop = true;
    }

    /**
     * Makes one attempt at the item. If the file already holds length bytes, no request is sent
     * and it goes straight to the completion check; with length 1000 and a 400-byte file, it asks
     * for bytes=400-.
     */
    private void process() {
        if (stop) return;
        di.setTextstatus("подключение");
        long bytecurrentdownloaded = di.getBytedownloaded();
        long length = di.getLength();
        String url = di.getHref();
        HttpGet hg = null;
        BufferedOutputStream bos = null;
        try {
            di.setLasttime(System.currentTimeMillis());
            String filename = di.getFilename();
            File f = new File(filename);
            // An existing file's size overrides the stored byte count, since writing appends to
            // that file.
            if (!f.exists()) {
                f.createNewFile();
            } else {
                bytecurrentdownloaded = f.length();
            }
            if (bytecurrentdownloaded != length) {
                hg = new HttpGet(url);
                hg.addHeader(new BasicHeader("Connection", "close"));
                if (bytecurrentdownloaded > 0)
                    hg.addHeader(new BasicHeader("Range", "bytes=" + String.valueOf(bytecurrentdownloaded) + "-"));
                HttpResponse res = App.getInstance().httpClient.execute(hg);
                if (!stop) {
                    // A response without a Content-Type header throws here and counts as a failed
                    // pass.
                    if ((res.getHeaders("Content-Type")[0].getValue().contains("text/html"))) {
                        di.setStatus(DownloadItem.Status.ERROR);
                        di.setTextstatus("загрузка невозможна");
                        done = true;
                        // The unread body would keep the connection from the shared client.
                        hg.abort();
                        return;
                    }
                    // The type is saved under the item's href.
                    di.setType(res.getHeaders("Content-Type")[0].getValue());
                    App.getInstance().DS.downloadSaver.updateType(di.getHref(), di.getType());
                    // A negative length means the size is still unknown, so it is taken from this
                    // response, whose length after a Range request is only the part left. A
                    // Content-Length of 0 leaves it unknown.
                    if (length < 0) {
                        long ll = Long.parseLong(res.getHeaders("Content-Length")[0].getValue());
                        if (ll != 0) {
                            // Resuming at 400 with a Content-Length of 600 gives a length of 1000.
                            di.setLength(ll + bytecurrentdownloaded);
                            App.getInstance().DS.downloadSaver.updateLength(di.getHref(), di.getLength());
                        }
                    } else {
                        if (bytecurrentdownloaded > 0) {
                            if (res.getHeaders("Content-Range") != null) {
                                // For "bytes 400-999/1000", the total after the last slash, 1000,
                                // must equal the stored length, or the item is rejected.
                                String v = res.getHeaders("Content-Range")[0].getValue();
                                long ll = Long.parseLong(v.substring(v.lastIndexOf("/") + 1));
                                if (ll != di.getLength()) {
                                    di.setStatus(DownloadItem.Status.ERROR);
                                    di.setTextstatus("загрузка невозможна");
                                    di.update();
                                    done = true;
                                    hg.abort();
                                    return;
                                }
                            }
                        } else if (res.getHeaders("Content-Length").length > 0) {
                            long ll = Long.parseLong(res.getHeaders("Content-Length")[0].getValue());
                            if (ll != di.getLength()) {
                                di.setStatus(DownloadItem.Status.ERROR);
                                di.setTextstatus("загрузка невозможна");
                                di.update();
                                done = true;
                                hg.abort();
                                return;
                            }
                        }
                    }
                    // Appends when resuming and truncates when starting at zero.
                    bos = new BufferedOutputStream(new FileOutputStream(f, bytecurrentdownloaded > 0), 512000);
                    BufferedInputStream bis = new BufferedInputStream(res.getEntity().getContent(), 512000);
                    int byteRead;
                    di.setTextstatus("загрузка началась");
                    while ((byteRead = bis.read()) != -1) {
                        if (stop) break;
                        bos.write(byteRead);
                        bytecurrentdownloaded++;
                        // Progress is published each time the total crosses a multiple of 102400
                        // bytes. Speed is in bytes per millisecond since lasttime, and the +1
                        // keeps the divisor above zero. Example: 102400 bytes in 1023 ms gives 100
                        // bytes/ms, so 1024000 bytes left gives 10240 ms, shown as "0:10".
                        if (bytecurrentdownloaded % (1024 * 100) == 0) {
                            di.setBytedownloaded(bytecurrentdownloaded);
                            long time = System.currentTimeMillis();
                            double speed = (double) (1024 * 100) / (double) ((time - (di.getLasttime())) + 1);
                            double msres = (double) (di.getLength() - di.getBytedownloaded()) / speed;
                            di.setTextstatus("загрузка " + makeMB(bytecurrentdownloaded) + " из " + makeMB(di.getLength()) + " (" + prepareDuration((long) msres) + ")");
                            di.setLasttime(time);
                        }
                    }
                    try {
                        bos.flush();
                        bos.close();
                        bis.close();
                    } catch (Exception e) {
                    }
                } else {
                    // stop was set while the request was running, so the pass ends without
                    // recording progress.
                    hg.abort();
                    return;
                }
            }
        } catch (Exception e) {
            // The file keeps what was read, and the connection goes back to the shared client.
            try {
                if (bos != null) bos.close();
            } catch (Exception ex) {
            }
            if (hg != null) hg.abort();
            // Only a failure that was not caused by stop counts toward the retry limit; a stopped
            // pass returns without saving progress.
            if (!stop) {
                di.setTextstatus("ошибка");
                e.printStackTrace();
                numErrors++;
            } else {
                return;
            }
        }
        // Reached after a full copy, a stop break or a counted failure, and it records the bytes
        // counted so far.
        di.setBytedownloaded(bytecurrentdownloaded);
        if (bytecurrentdownloaded == di.getLength()) {
            di.setStatus(DownloadItem.Status.DONE);
            App.getInstance().DS.downloadSaver.updateStatus(di.getHref(), DownloadItem.Status.DONE);
            di.setTextstatus("загружено " + makeMB(di.getLength()));
            done = true;
            SharedPreferences.Editor editor = App.getInstance().sp.edit();
            int num = App.getInstance().sp.getInt("NUM", 0);
            int numDone = App.getInstance().sp.getInt("NUMDON", 0);
            num++;
            numDone++;
            if ((num % 30) == 0 && App.getInstance().sp.getBoolean("COMINMARKETFIRST", true)) {
                App.getInstance().tomarket = true;
                editor.putBoolean("TOMARKET", true);
            }
            if ((numDone % 100) == 0 || (numDone) == 36) {
                App.getInstance().todonat = true;
                editor.putBoolean("TODONAT", true);
            }
            editor.putInt("NUM", num);
            editor.putInt("NUMDON", numDone);
            editor.commit();
        }
    }

    /**
     * Turns milliseconds into m:ss, or h:mm:ss once there is an hour. Example: 3725000 ms is 3725
     * s, giving 1 h, 2 min and 5 s, or "1:02:05"; 65000 ms gives "1:05", with minutes unpadded.
     */
    static String prepareDuration(long l) {
        l = l / 1000;
        long m = l / 60;
        long h = m / 60;
        m = m % 60;
        l = l % 60;
        String min = String.valueOf(m), sec;
        if (l < 10) sec = "0" + String.valueOf(l);
        else sec = String.valueOf(l);
        if (h > 0) if (m < 10) min = "0" + String.valueOf(m);
        else min = String.valueOf(m);
        return (h > 0 ? String.valueOf(h) + ":" + min + ":" + sec : min + ":" + sec);
    }

    /**
     * Converts bytes to megabytes, cut rather than rounded to at most two decimals: 5000000 bytes
     * is 4.76837158203125, shown as "4.76".
     */
    static String makeMB(long bytecurrentdownloaded) {
        String rs = BigDecimal.valueOf(bytecurrentdownloaded / 1024.0 / 1024.0).toPlainString();
        String rt = rs.substring(rs.indexOf("."));
        if (rt.length() > 2) rs = rs.substring(0, rs.indexOf(".") + 3);
        return rs + " Мб";
    }
}
