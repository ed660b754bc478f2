/*
 * Finds a working server address ("line") for a URL through a two-stage chain of handlers,
 * reporting the chosen https origin or a negative error code to a LineHandlerListener. handle
 * checks an https URL directly; otherwise handleSelf fetches the page, over http and then https,
 * and handleWithPageContent asks getLines, which subclasses override, for candidate lines, passing
 * the page to the next handler when none are found. One line is followed directly; several are
 * probed on worker threads while the calling thread waits on this object's monitor until one
 * succeeds, all fail or 30 seconds pass. The isCancel, isAlreadyChoose and errorTimes fields are
 * shared between that thread and the workers.
 */
package com.garsadex.ssl.vpn.line;

import android.os.Build;

import com.garsadex.ssl.vpn.common.Log;
import com.garsadex.ssl.vpn.utils.network.HttpConnect;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class LineHandler {

    /**
     * lineImg is a probe URL used only by the socket path; lineLink is the address reported or
     * fetched next.
     */
    public static class LineUnit {
        String lineImg = null;

        String lineLink = null;
    }

    private final static String TAG = LineHandler.class.getSimpleName();

    private LineHandlerListener listener = null;

    /**
     * Receives the page when this handler's getLines finds nothing.
     */
    protected LineHandler nextLineHandler = null;

    /**
     * Once true, success and error callbacks are suppressed and the line selection stops early.
     */
    protected volatile boolean isCancel = false;

    /**
     * Set by the first worker to succeed; read and written under this object's lock by the waiting
     * thread and the workers.
     */
    private volatile Boolean isAlreadyChoose = false;

    /**
     * Count of failed probes in the current selectBestLine round, compared with the number of
     * lines.
     */
    private int errorTimes = 0;

    /**
     * Format arguments are the path and the Host header value; used only by requestSocket.
     */
    private String httpRequestString = "GET %s HTTP/1.1\r\n"
            + "Accept: image/gif, image/jpeg, image/pjpeg, image/pjpeg, application/x-shockwave-flash, application/xaml+xml, application/vnd.ms-xpsdocument, application/x-ms-xbap, application/x-ms-application, application/vnd.ms-excel, application/vnd.ms-powerpoint, application/msword, */*\r\n"
            + "Accept-Language: zh-cn\r\n"
            + "User-Agent: Mozilla/5.0 (Linux; U; Google; en-us; Nexus One Build/FRF91) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1\r\n"
            + "Accept-Encoding: gzip, deflate\r\n" + "Host: %s\r\n" + "Connection: Keep-Alive\r\n\r\n";

    /**
     * Passes the listener one level down only, which covers the two-handler chain built by
     * getLineHead; call it on the head after building the chain.
     */
    public void setListener(LineHandlerListener listener) {
        this.listener = listener;
        if (nextLineHandler != null) {
            nextLineHandler.listener = listener;
        }
    }

    /**
     * Builds a new WebAgentHandler followed by MultiLineHandler and uses no state of this
     * instance; the base class's getLines finds nothing, so only the subclasses can extract lines.
     */
    public LineHandler getLineHead() {
        WebAgentHandler webAgent = new WebAgentHandler();
        MultiLineHandler multiLine = new MultiLineHandler();

        webAgent.setNextLineHandler(multiLine);
        return webAgent;
    }

    /**
     * Recurses down the chain, so every handler after this one is cancelled too.
     */
    public void cancel() {
        this.isCancel = true;
        if (nextLineHandler != null) {
            nextLineHandler.cancel();
        }
    }

    /**
     * Codes used here: -1 for an empty URL or a failed https check, -2 for an empty page, and -3
     * when no line is found, all lines fail or the wait times out.
     */
    protected void errorListener(int code) {
        if (listener != null && isCancel == false) {
            listener.selectLineError(code);
        }
    }

    protected void successListener(String addr) {
        if (listener != null && isCancel == false) {
            try {
                listener.selectLineSuccess(addr);
            }
            catch (UnknownHostException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only this handler and the next one are reset, which matches the two-stage chain.
     */
    public void handle(String url) {
        // base on input url to get this page content.
        this.isCancel = false;
        if (nextLineHandler != null) {
            nextLineHandler.isCancel = false;
        }
        if (HttpConnect.isHttpsAddr(url)) {
            HttpConnect connect = new HttpConnect();
            try {
                String result = connect.requestStringWithURL(url, null);
                if (result == null || "".equals(result)) {
                    errorListener(-1);
                    return;
                }
            }
            catch (Exception e) {
                errorListener(-1);
                return;
            }
            successListener(getHttpsAddr(url));
            return;
        }
        handleSelf(url);
    }

    protected void handleSelf(String url) {
        // base on input url to handler.
        if (url == null || url.equals("")) {
            Log.warn(TAG, "input url is empty.");
            errorListener(-1);
            return;
        }
        String tmpUrl = url;
        String content = "";
        // Bare host names are treated as http so that the fallback below can try https.
        if (!HttpConnect.isHttpAddr(url) && !HttpConnect.isHttpsAddr(url)) {
            tmpUrl = "http://" + url;
        }
        if (isCancel) {
            return;
        }
        // Runs at most twice: the https retry always leaves the loop, with or without content. If
        // a request throws, content keeps its previous value, and an empty or null result ends in
        // error -2 downstream.
        do {
            try {
                HttpConnect http = new HttpConnect();
                content = http.requestStringWithURL(tmpUrl, null, "GET");
            }
            catch (Exception ee) {
                Log.info(TAG, "request URL Exception", ee);
            }
            if ((content != null && content.length() > 0) || HttpConnect.isHttpsAddr(tmpUrl)) {
                // success.
                break;
            }
            // fail, and input url is http, then try to connect https.
            Log.debug(TAG, "http connection refused, try to connect https.");
             tmpUrl = new StringBuilder(tmpUrl).insert(4, 's').toString();
        } while (true);

        handleWithPageContent(content);
    }

    /**
     * Runs on the same thread as the caller, so with several lines it blocks until selectBestLine
     * returns.
     */
    protected void handleWithPageContent(String content) {
        // base one line start-tag to get lines.

        if (isCancel) {
            return;
        }

        if (content == null || content.equals("")) {
            errorListener(-2);
            return;
        }

        // The base class returns null here, so a plain LineHandler always defers to its next
        // handler.
        ArrayList<LineUnit> addrUnit = getLines(content);

        if (addrUnit != null && addrUnit.size() > 0) {
            // lines found in the page.
            peekBestLine(addrUnit);
            return;
        }
        // can not find line info in the page. try other handler.
        if (this.nextLineHandler != null) {
            Log.debug(TAG, "select next line handler to work.");
            this.nextLineHandler.handleWithPageContent(content);
            return;
        }
        Log.info(TAG, "can not find line info in the content, content is " + content);
        errorListener(-3);
        return;
    }

    /**
     * A single line is not probed: an https link is reported at once, and any other link is
     * fetched and parsed again from this handler, which can repeat for each redirect page in turn.
     */
    protected void peekBestLine(ArrayList<LineUnit> result) {
        // selected the most efficient line.
        if (result == null || isCancel) {
            return;
        }
        int size = result.size();
        for (int i = 0; i < size; i++) {
            Log.debug(TAG, String.format("line[%d] image:%s\n\tline:%s.", i + 1, result.get(i).lineImg,
                    result.get(i).lineLink));
        }
        if (size == 0) {
            Log.info(TAG, "addr list is empty.");
            errorListener(-3);
            return;
        }
        if (1 == size) {
            LineUnit addr = result.get(0);
            if (HttpConnect.isHttpsAddr(addr.lineLink)) {
                successListener(getHttpsAddr(addr.lineLink));
            }
            else {
                Log.debug(TAG, String.format("addr:\"%s\",it is not https, handle again.", addr.lineLink));
                handleSelf(addr.lineLink);
            }
            return;
        }

        selectBestLine(result);
    }

    /**
     * Starts one thread per line, each running requestService, and then waits for requestDone or
     * the final addErrorTimesAndSend to notify. The flags are checked under the lock before
     * waiting, so a worker that finished before the wait still counts.
     */
    protected void selectBestLine(ArrayList<LineUnit> addrList) {
        // selected the most efficient line.
        if (addrList == null || isCancel) {
            Log.warn(TAG, "selectBestLine addrList empty.");
            return;
        }
        // Reset before starting threads so that counts from an earlier round do not end this one
        // early.
        isAlreadyChoose = false;
        setErrorTimes(0);
        final int size = addrList.size();
        for (int i = 0; i < size && !isCancel; i++) {
            final LineUnit addr = addrList.get(i);
            Thread thread = new Thread() {
                @Override
                public void run() {
                    requestService(addr, size);
                }
            };
            thread.start();
        }

        if (isCancel) {
            return;
        }

        // wait for connect and select a line.
        boolean chosen;
        synchronized (this) {
            try {
                if (!isAlreadyChoose && !isCancel) {
                    // Bounded to 30 seconds so that lines which never answer cannot block the
                    // caller forever.
                    this.wait(30000L);
                }
            }
            catch (InterruptedException e) {
                Log.info(TAG, "fail to create wait", e);
            }
            chosen = isAlreadyChoose;
        }

        if (chosen == false && !isCancel) {
            // can not find a efficient line. set line error.
            Log.warn(TAG, "waiting for select line Timeout");
            errorListener(-3);
            // Setting the flag after a timeout suppresses callbacks from workers that finish
            // later.
            isCancel = true;
            return;
        }

    }

    protected String getHttpsAddr(String addr) {
        String s = null;
        if (HttpConnect.isHttpsAddr(addr)) {
            String host = addr.substring(8).trim();
            host = host.split("\\/")[0];
            s = "https://" + host;
        }
        return s;
    }

    /**
     * Default for the base handler; subclasses return the lines found or null.
     */
    protected ArrayList<LineUnit> getLines(String content) {
        return null;
    }

    protected void setNextLineHandler(LineHandler lineHandler) {
        nextLineHandler = lineHandler;
    }

    private boolean stringIsEmpty(String string) {
        return (string == null || "".equals(string));
    }

    /**
     * A unit with no link counts as a failure straight away, so it still counts toward the total
     * that triggers error -3.
     */
    private void requestService(LineUnit addr, int size) {
        if (addr == null || stringIsEmpty(addr.lineLink)) {
            addErrorTimesAndSend(size, -3);
            return;
        }
        // On API level 7 and below the line is probed with a raw socket request to its image URL;
        // newer devices fetch the link itself over HTTP.
        if (Build.VERSION.SDK_INT <= 7) {
            requestSocket(addr, size);
        }
        else {
            requestHttp(addr, size);
        }
    }

    private void requestHttp(LineUnit addr, int size) {
        String content = null;
        HttpConnect connect = new HttpConnect();
        try {
            content = connect.requestStringWithURL(addr.lineLink, null);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // An empty body is treated the same as an exception: one more failure toward the total.
        if (stringIsEmpty(content)) {
            Log.debug(TAG, String.format("the line invalid:%s.", addr.lineLink));
            addErrorTimesAndSend(size, -3);
        }
        else {
            requestDone(addr.lineLink);
        }
    }

    private void requestSocket(LineUnit addr, int size) {
        // Returns without counting a failure, so a line with no image URL is settled only by
        // another line or by the 30-second wait.
        if (stringIsEmpty(addr.lineImg)) {
            Log.debug(TAG, String.format("line image is empty of line :%s.", addr.lineLink));
            return;
        }
        Socket socket = null;
        try {
            int port;
            URL url = new URL(addr.lineImg);
            String host = url.getHost();
            port = url.getPort();
            // getPort() returns -1 when the URL gives no port, so the scheme's default, 443 or 80,
            // is used instead.
            if (url.getPort() <= 0) {
                if (url.getProtocol().toUpperCase().equals("HTTPS")) {
                    port = 443;
                }
                else {
                    port = 80;
                }
            }
            Log.debug(TAG, String.format("try to connect %s:%d.", host, port));
            socket = new Socket();
            // The 30-second connect and read timeouts match the selection wait in selectBestLine.
            socket.connect(new InetSocketAddress(host, port), 30000);
            socket.setSoTimeout(30000);
            String req = String.format(httpRequestString, url.getFile(), host);
            Log.debug(TAG, "request:" + req);
            send(socket, req.getBytes());
            // The response is read to the end and dropped; readStream logs read errors instead of
            // throwing, so any line that connects and accepts the request counts as working.
            readStream(socket.getInputStream());
        }
        catch (Exception e) {
            Log.debug(TAG, String.format("the line invalid:%s.", addr.lineImg), e);
            addErrorTimesAndSend(size, -3);
            closeSocket(socket);
            return;
        }
        closeSocket(socket);
        requestDone(addr.lineLink);
    }

    /**
     * The socket is null when the URL or constructor failed, and the resulting exception is
     * ignored along with any close failure.
     */
    private void closeSocket(Socket socket) {
        try {
            socket.close();
        }
        catch (Exception e) {
        }
    }

    /**
     * First caller wins. A non-https link is fetched and parsed again after the waiting thread is
     * woken.
     */
    private void requestDone(String addr) {
        // The flag is tested and set under the lock, so only one worker per round goes on to
        // report or follow a line.
        synchronized (this) {
            if (isAlreadyChoose) {
                return;
            }
            isAlreadyChoose = true;
        }
        Log.debug(TAG, String.format("select the best line:%s.", addr));
        if (HttpConnect.isHttpsAddr(addr)) {
            successListener(getHttpsAddr(addr));
            // notify the main thread.
            synchronized (this) {
                this.notify();
            }
            return;
        }
        Log.debug(TAG, String.format("the url[%s] is not https, handle again.", addr));
        // notify the main thread.
        synchronized (this) {
            this.notify();
        }
        // The follow-up fetch runs on this worker thread after the waiting thread has been
        // released.
        handleSelf(addr);
    }

    /**
     * A successful line never increments the count, so the error is sent only when every line has
     * failed; e.g. with size 3 the third failure is the one that sends -3.
     */
    private void addErrorTimesAndSend(int size, int code) {
        synchronized (this) {
            errorTimes++;
            if (errorTimes < size) {
                return;
            }
        }

        // Sent before isCancel is set, so errorListener still delivers this one report.
        errorListener(code);

        isCancel = true;
        // notify the main thread.
        synchronized (this) {
            this.notify();
        }
    }

    /**
     * Synchronized so the reset is seen by workers that increment under the same lock.
     */
    private synchronized void setErrorTimes(int times) {
        errorTimes = times;
    }

    private void send(Socket socket, byte[] arr) throws IOException {
        socket.getOutputStream().write(arr);
        socket.getOutputStream().flush();
    }

    /**
     * Reads in 4096-byte chunks until read returns -1; on an IOException the bytes read so far are
     * returned and the stream is still closed.
     */
    private static byte[] readStream(InputStream stream) throws IOException {
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        byte[] buff = new byte[4096];
        int inRead = 0;
        BufferedInputStream inStream = null;
        try {
            inStream = new BufferedInputStream(stream);
            while ((inRead = inStream.read(buff, 0, buff.length)) >= 0) {
                response.write(buff, 0, inRead);
            }
        }
        catch (FileNotFoundException e) {
            Log.warn(TAG, "read input stream fail:FileNotFoundException, " + e.getMessage());
        }
        catch (IOException e) {
            Log.warn(TAG, "read input stream fail:IOException, " + e.getMessage());
        }

        if (inStream != null) {
            inStream.close();
        }

        return response.toByteArray();
    }

}
