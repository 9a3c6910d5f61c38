/*
 * Keeps a line-based TLS connection to a live service, with a heartbeat and reconnection.
 * restartTask opens the socket, sends listener.initAuth() and starts a SocketReader that passes
 * each received line to listener.readMsg. send writes one line ending in CRLF and marks a reply as
 * awaited. heartbeatTask is reposted on the Handler every heartbeatInterval; it sends a heartbeat
 * when nothing has been written for that long, switches to networkRetryTask when a reply is 5 s
 * overdue, and tears the connection down once sessionTimeout has passed. networkRetryTask resets
 * state and schedules restartTask, but only while Wi-Fi is connected.
 */
package com.jd.smartcloudmobilesdk.devicecontrol;

import android.content.Context;
import android.os.Handler;

import com.jd.smartcloudmobilesdk.utils.CommonUtil;
import com.jd.smartcloudmobilesdk.utils.TaskExecutor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.net.ssl.SSLSocket;

import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;

final class SocketConnection {
    /**
     * The host and port come from the system properties jdsmart.live.host and jdsmart.live.port,
     * with a default for each.
     */
    private String host = System.getProperty("jdsmart.live.host", "live.service.example");
    private int port = Integer.getInteger("jdsmart.live.port", 2000);


	private Context context;
    private int retryCount = 100;
    private SSLSocket socket;
    private SocketReader reader;
    /**
     * Static, so every instance shares it: it becomes false after a successful connect and true
     * after a teardown or a retry.
     */
    public static boolean idle = true;
    /**
     * Set by send and cleared when any line arrives; heartbeatTask combines it with lastWriteTime
     * to detect a missing reply.
     */
    public boolean awaitingReply;
	long heartbeatInterval = 25 * 1000;//心跳间隔
	
	private long lastHeartbeatTime = 0;//上次发送时间
	private long sessionTimeout = 600 * 1000;
	/**
	 * 0 means no limit; the session ends only when this is nonzero and 600000 ms have passed since
	 * it.
	 */
	public long sessionStart = 0;
	private long lastWriteTime = 0;//最后一次写时间，用于判断是否收到响应
	
	
	private String lineEnd = "\r" + "\n";
	
	/**
	 * The no-argument Handler binds to the constructing thread's Looper, so heartbeatTask runs on
	 * that thread while the socket work it starts goes to TaskExecutor.
	 */
	Handler handler = new Handler();

    final class SocketReader implements Runnable {
        private SSLSocket socket;
        private boolean running = true;

        public SocketReader(SSLSocket socket) {
            this.socket = socket;
        }

        /**
         * Closing the socket also ends a readLine that is blocked in run, through an exception, so
         * the reader stops even while it is waiting for data.
         */
        public final void stop() {
            running = false;
            try {
                if (socket != null) {
                	if (!socket.isClosed()) {
                		socket.close();	
					}
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public final void run() {

            if (socket != null) {
                try {
                    InputStream is = socket.getInputStream();
                    BufferedReader br = new BufferedReader(
                            new InputStreamReader(is));
                    String msg = "";

                    while (!socket.isClosed() && !socket.isInputShutdown() && running) {
                        // readLine returns null at end of stream, which ends the reader without
                        // scheduling a reconnect.
                        if ((msg = br.readLine()) != null) {

                            // Any line counts as the reply, which clears the 5-second timeout
                            // check in heartbeatTask.
                            awaitingReply = false;
                            listener.readMsg(msg);
                        } else {
                            return;
                        }
                    }
                } catch (Throwable e) {
                	e.printStackTrace();
                }

            }
        }
    }

    /*lifecycle*/

    public SocketConnection(MessageListener listener, Context context) {
        this.listener = listener;
        this.context = context;
    }

    MessageListener listener;

    public interface MessageListener {
        public void readMsg(String msg);
        public String initAuth();
        public String connectionMsg(String feedId, String code);
    }

    boolean stopped;

    Runnable networkRetryTask = new Runnable() {

		@Override
		public final void run() {

			// Without Wi-Fi this task changes nothing and leaves the connection state as it was.
			if (!CommonUtil.isWifiConnected()) {
				return;
			}

			// 网络异常，退出等待回复和连接等待，等待网络再次连上再连接
			idle = true;
			awaitingReply = false;
			sessionStart = 0;
			handler.removeCallbacks(heartbeatTask);
			if (reader != null) {
				reader.stop();
			}

			try {
				if (null != socket && !socket.isClosed()) {
					socket.close();
				}

			} catch (IOException e) {
				e.printStackTrace();
			}

			// 网络是好的，再做其他处理，
			TaskExecutor.execute(restartTask);

		}
	};

    Runnable restartTask = new Runnable() {

    	@Override
    	public final synchronized void run() {
    		retryCount = 100;
    		awaitingReply = false;

    		try {

    			SSLSocketFactory socketFactory;

    			socketFactory = CertificateSocketFactory.create(context);
    			// A null factory makes this restart do nothing, and no retry is scheduled.
    			if (socketFactory != null) {

    				SchemeRegistry schemeRegistry = new SchemeRegistry();
    				schemeRegistry.register(new Scheme("https", socketFactory, 443));

    				// the socket an earlier restart opened is closed before it is replaced
    				if (null != socket && !socket.isClosed()) {
    					socket.close();
    				}
    				socket = (SSLSocket) socketFactory.createSocket();

    				InetSocketAddress inetSocketAddress = new InetSocketAddress(host, port);
    				socket.connect(inetSocketAddress);
    				socket.setKeepAlive(true);
    				socket.setTcpNoDelay(true);
    				// Linger with timeout 0 makes a later close reset the connection at once
    				// instead of waiting to flush unsent data.
    				socket.setSoLinger(true, 0);
    				socket.startHandshake();
    				new StringBuilder("socket===========").append(socket.toString());
    				// Authentication is the first line written on the new socket; a reply that
    				// arrives before the reader starts stays buffered for its readLine.
    				send(listener.initAuth());
    				idle = false;
    				reader = new SocketReader(socket);
    				TaskExecutor.execute(reader);
    			}

    		} catch (Exception e) {
    		// 出错网络异常，退出等待回复和连接等待，等待网络重连
    			try {
					// After a 1 s pause on this executor thread, networkRetryTask schedules
					// restartTask again if Wi-Fi is up, so failed connects repeat about once a
					// second.
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
    			TaskExecutor.execute(networkRetryTask);
    			e.printStackTrace();
    		}
    	}
    };



    Runnable heartbeatTask = new Runnable() {

        @Override
        public final void run() {
            // With sessionStart at 0 the session never expires; once sessionStart is set, the else
            // branch closes everything after 600000 ms.
            if (!stopped && (sessionStart == 0 || System.currentTimeMillis() - sessionStart < sessionTimeout)) {
            	// 发送后5秒内未收到回复，视为网络异常
            	if (awaitingReply && System.currentTimeMillis() - lastWriteTime >= 5000) {
					TaskExecutor.execute(networkRetryTask);
					return;
				}

            	// 距上次发送超过心跳间隔时发送心跳
				if (System.currentTimeMillis() - lastHeartbeatTime >= heartbeatInterval) {
					// The send runs on TaskExecutor so this tick returns at once; a failed send
					// closes the socket and starts restartTask directly, skipping
					// networkRetryTask's Wi-Fi check.
					TaskExecutor.execute(new Runnable() {

						@Override
						public void run() {
							String json =   listener.connectionMsg("", "heartbeat") ;
							if (!SocketConnection.this.send(json)) {
								//发送失败，走重连

								handler.removeCallbacks(heartbeatTask);
								reader.stop();
								try {
									if (null != socket && !socket.isClosed()) {
										socket.close();
									}
								} catch (IOException e) {
									e.printStackTrace();
								}
								TaskExecutor.execute(restartTask);
							}
						}

					});
				}

                // Only this branch reposts the task; the else branch stops the loop until
                // heartbeatTask is posted again.
                handler.postDelayed(this, heartbeatInterval);
            } else {
                // Teardown runs off the Handler thread and resets idle and sessionStart, so a
                // later start begins with no session limit.
                TaskExecutor.execute(new Runnable() {

                    @Override
                    public void run() {
                    	handler.removeCallbacks(heartbeatTask);
                        if (reader != null) {
                            reader.stop();
                        }

                    	try {
        					if (null != socket && !socket.isClosed()) {
        						socket.close();
        					}
						} catch (IOException e) {
							e.printStackTrace();
						}
                        idle = true;
                        sessionStart = 0;
                    }
                });

            }
        }
    };

    /*interaction*/

    public final boolean send(String data) {
        // Returns true only when the line was written and flushed; every successful send moves
        // lastHeartbeatTime, so any message postpones the next heartbeat.
        if (socket == null) {
            return false;
        } else if (!socket.isClosed() && !socket.isOutputShutdown() ){

            try {
                OutputStream os = socket.getOutputStream();
                // Encoded with the platform default charset and ended with CRLF, which gives the
                // one-message-per-line framing that the reader's readLine expects.
                os.write((data + lineEnd).getBytes());
                os.flush();
                awaitingReply = true;
				lastWriteTime = System.currentTimeMillis();
            } catch (IOException e) {

            	// 网络或其他异常，退出等待回复和连接等待，等待网络再次连上再连接
				new StringBuilder("数据发送失败").append(e.toString());

            	// On a write error, the calling thread sleeps 1 s before networkRetryTask is
            	// scheduled, and then false is returned.
            	try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
				}
            	TaskExecutor.execute(networkRetryTask);
                e.printStackTrace();
                return false;
            }

			lastHeartbeatTime = System.currentTimeMillis();

            return true;
        }else {
        	new StringBuilder().append(socket.getInetAddress()).append(":").append(socket.getPort()).append("socket通讯过程中发生异常");
        	return false;
        }

    }

}
