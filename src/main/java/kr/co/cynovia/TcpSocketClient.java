/*
 * Keeps one TCP link to a remote host and reports it through a Callback. connectSocket starts a
 * thread that opens the socket, publishes it in mSocket and blocks reading it, handing each chunk
 * to onReceivedData and calling onSocketDisConnected when the link fails or ends. sendData writes
 * to whatever mSocket holds at that moment. disconnect closes that socket, which also ends the
 * reading thread. getSocket waits briefly for mSocket to appear.
 */
package kr.co.cynovia;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class TcpSocketClient {
    /**
     * Set lazily by newInstance, so getInstance returns null until newInstance has run. The public
     * constructor can still make separate instances that are not stored here.
     */
    private static TcpSocketClient sInstance = null;

    /**
     * Called from the reading thread, not the caller's thread. While null, received chunks are
     * dropped with a log line and disconnect events go unreported.
     */
    private Callback mCallback;
    private Socket mSocket;

    /**
     * Set only once a socket exists. Cleared on a connect or read failure and on a successful
     * close in disconnect.
     */
    private boolean mIsSocketConnected;
    private int mGetSocketCount;

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    public TcpSocketClient() {
        LLog.i("WSWS / TcpSocketClient...");
        mIsSocketConnected = false;
        mGetSocketCount = 0;
    }

    public static synchronized TcpSocketClient newInstance() {
        LLog.i("WSWS / TcpSocketClient newInstance...");
        if (null == sInstance) {
            sInstance = new TcpSocketClient();
        }
        return sInstance;
    }

    public static TcpSocketClient getInstance() {
        return sInstance;
    }

    public void connectSocket() {
        LLog.i("WSWS / connectSocket...");
        mGetSocketCount = 0;

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Socket socket = null;
                try {
                    LLog.i("WSWS / new Socket...");
                    socket = new Socket(System.getProperty("module.host", "192.168.1.1"), 9999);

                    if (socket == null) {
                        throw new IOException("Failed to create socket");
                    }

                    mIsSocketConnected = true;
                    mSocket = socket;
                    // Blocks until the peer ends the stream, a read fails or disconnect closes the
                    // socket. The finally below then closes this call's own socket, so one call
                    // serves one connection.
                    handleSocketConnection(socket);
                    // Unless disconnect or a later connect has replaced it, the link has ended.
                    if (mSocket == socket) {
                        mSocket = null;
                        // Thrown only so that the catch below clears the flag and raises
                        // onSocketDisConnected for an ended link, just as for a failed connect.
                        throw new IOException("Connection ended");
                    }

                } catch (IOException e) {
                    LLog.e("WSWS / SocketError: " + e.getMessage(), e);
                    mIsSocketConnected = false;

                    if (mCallback != null) {
                        mCallback.onSocketDisConnected();
                    }

                } finally {
                    LLog.i("WSWS / Socket_finally...");
                    closeSocket(socket);
                }
            }
        });

        thread.start();
    }

    private void handleSocketConnection(Socket socket) {
        if (socket == null) {
            LLog.e("WSWS / handleSocketConnection / socket is null!");
            return;
        }
        InputStream input = null;
        try {
            input = socket.getInputStream();

            byte[] buffer = new byte[1024];
            int bytesRead;

            // read returns -1 when the peer closes its side. A read failure, including one caused
            // by disconnect closing the socket, ends the loop through the catch. Chunks follow TCP
            // read boundaries, so one message may arrive split or merged.
            while ((bytesRead = input.read(buffer)) != -1) {
                // A fresh array is needed because the next read reuses buffer while the callback
                // may keep what it was given.
                byte[] receivedData = processReceivedData(buffer, bytesRead);

                if (mCallback != null) {
                    mCallback.onReceivedData(receivedData);
                } else {
                    LLog.e("WSWS / mCallback is null!");
                }
            }
        } catch (IOException e) {
            LLog.e("WSWS / Error reading from socket: " + e.getMessage(), e);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    LLog.e("WSWS / Error closing input stream: " + e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Copies only the filled prefix: a 7-byte read into the 1024-byte buffer yields a 7-byte
     * array.
     */
    private static byte[] processReceivedData(byte[] buffer, int bytesRead) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        outputStream.write(buffer, 0, bytesRead);
        return outputStream.toByteArray();
    }

    private void logReceivedData(byte[] receivedData) {
        final StringBuilder data = new StringBuilder();
        for (byte byteData : receivedData) {
            // Masking with 0xFF maps the signed byte to 0..255, so -1 prints as ff. Values under
            // 16 give one digit and get a leading 0, so 5 prints as 05.
            String hexString = Integer.toHexString(byteData & 0xFF);
            if (hexString.length() == 1) {
                data.append('0');
            }
            data.append(hexString);
        }
        LLog.i("WSWS / Rx] data: " + data.toString());
    }

    private static void closeSocket(Socket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sleeps 100 ms per pass until mSocket is set. mGetSocketCount is reset only by connectSocket,
     * so starting from 0 it throws after the fourth wait, about 400 ms. An interrupt is only
     * logged.
     */
    public Socket getSocket() {
        LLog.i("WSWS / getSocket...");
        while (true) {
            if (mSocket != null) {
                return mSocket;
            }
            try {
                mGetSocketCount = mGetSocketCount + 1;
                LLog.i("WSWS / mGetSocketCount: " + mGetSocketCount);

                Thread.sleep(100);

                if (mGetSocketCount > 3) {
                    throw new IllegalStateException("Failed to initialize socket");
                }

            } catch (InterruptedException e) {
                LLog.i("WSWS / InterruptedException...");
            }
        }
    }

    /**
     * Returns before the write happens and reports nothing back. Data is dropped if no connected
     * socket is set, and write errors are only printed.
     */
    public void sendData(byte[] data) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    LLog.i("WSWS / sendData / run-- / data len: " + data.length);

                    // Read once, as disconnect may clear the field meanwhile.
                    Socket socket = mSocket;
                    if (socket != null && socket.isConnected()) {
                        OutputStream outputStream = socket.getOutputStream();
                        outputStream.write(data);
                        outputStream.flush();
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * mSocket is cleared even when close fails, but mIsSocketConnected is cleared only when close
     * succeeds.
     */
    public void disconnect() {
        LLog.i("WSWS / disconnect...");
        if (mSocket != null) {
            try {
                mSocket.close();
                LLog.i("WSWS / Socket closed successfully.");

                mIsSocketConnected = false;

            } catch (IOException e) {
                LLog.i("WSWS / Error closing socket: " + e.getMessage());
                e.printStackTrace();

            } finally {
                mSocket = null;
            }

        } else {
            LLog.i("WSWS / Socket is already null.");
        }
    }

    public boolean isConnected() {
        LLog.i("WSWS / isConnected... / mIsSocketConnected: " + mIsSocketConnected);
        return mIsSocketConnected;
    }

    /**
     * Both methods run on the background reading thread.
     */
    public interface Callback{
        void onSocketDisConnected();
        void onReceivedData(byte[] data);
    }
}
