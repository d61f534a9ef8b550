/*
 * Sends control commands over UDP one at a time and waits for a matching acknowledgement,
 * resending on timeout. Callers queue requests with commitCommand, and start launches a worker
 * thread that takes each request, submits it through the send socket and waits on ackLock for up
 * to 200 ms per attempt. The receive socket calls onAckReceived, which checks the reply against
 * currentRequest and wakes the worker. Must-send requests repeat until acknowledged or stopped,
 * while normal ones give up after three sends, and the request's callback then gets the outcome.
 */
package app.obladex.planecontroller.common;

import android.util.Log;

import app.obladex.planecontroller.udp.UdpRecvSocket;
import app.obladex.planecontroller.udp.UdpSendSocket;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class ReliableCommandSender implements UdpRecvSocket.AckRecvListener {
    /**
     * With no ack, a normal request is sent three times with a 200 ms wait after each, so it gives
     * up after about 600 ms.
     */
    private static final int MAX_RETRY_CNT = 3;
    private final Queue<SendingRequest> requestQueue;
    /**
     * Limits how many requests may wait in the queue; the request being sent has already been
     * polled and does not count.
     */
    private int capacity;
    private final Object ackLock = new Object();
    /**
     * These three fields are set by onAckReceived on the receiving thread and read by the worker
     * after it wakes; the worker resets them before each new request.
     */
    private boolean ackReceived;
    private byte[] ack;
    private int len;
    private int retryCnt;
    private SendingRequest currentRequest;
    private boolean running;
    private UdpSendSocket sendSocket;


    public ReliableCommandSender(int capacity, UdpSendSocket sendSocket) {
        this.capacity = capacity;
        this.requestQueue = new LinkedBlockingQueue<>();
        this.sendSocket = sendSocket;
    }

    /**
     * When the queue already holds capacity requests, the request is not queued and false is
     * returned; otherwise the notify wakes a worker waiting on an empty queue.
     */
    public boolean commitCommand(SendingRequest request) {
        synchronized (requestQueue) {
            if (requestQueue.size() < capacity) {
                requestQueue.offer(request);
                requestQueue.notify();
                return true;
            } else
                return false;
        }
    }

    public void start() {
        running = true;
        new Thread(new Runnable() {

            @Override
            public void run() {
                while (running) {

                    try {
                        // The wait happens only when the queue is empty, checked under its lock
                        // so that a command or stop() just before is not missed. A notify from
                        // stop() leaves poll() returning null, and that case is skipped with
                        // continue.
                        synchronized (requestQueue) {
                            if (requestQueue.isEmpty() && running) {
                                requestQueue.wait();
                            }
                        }
                        currentRequest = requestQueue.poll();
                        if (currentRequest == null) {
                            continue;
                        }

                        // Clearing the ack state here keeps a late ack for the previous command
                        // from counting for this one.
                        retryCnt = 0;
                        ack = null;
                        len = 0;
                        ackReceived = false;
                        // A must-send request ignores the retry count and loops until an ack
                        // arrives or stop clears running.
                        while (currentRequest.must ||  retryCnt < MAX_RETRY_CNT) {
                            Log.e("send cmd", currentRequest.cmd.type + "");
                            sendSocket.submitCmd(currentRequest.cmd);
                            synchronized (ackLock) {
                                // The timed wait ends early when onAckReceived or stop notifies
                                // ackLock.
                                ackLock.wait(200);
                            }
                            // After stop, the thread exits without calling the finish callback for
                            // the request in flight.
                            if(!running) return;
                            if (ackReceived) break;
                            retryCnt++;
                        }
                        // The callback runs on the worker thread; ack is false and data null when
                        // every attempt timed out.
                        if(currentRequest.finishCallback != null){
                            currentRequest.finishCallback.onFinishSending(ackReceived,ack,len);}

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Both notifies are needed because the worker may be waiting on either lock; each wakes it so
     * that it sees running is false.
     */
    public synchronized void stop() {
        running = false;
        synchronized (requestQueue) {
            requestQueue.notify();
        }
        synchronized (ackLock) {
            ackLock.notify();
        }
    }

    @Override
    public synchronized void onAckReceived(byte[] received, int len) {
        if (isAckOfCurrentCommand(received, len)) {
            ackReceived = true;
            ack = received;
            this.len = len;
            synchronized (ackLock) {
                ackLock.notify();
            }
        }
    }

    // An ack matches when its first byte is the command type and, for longer acks
    // of commands other than the handshake, its second byte is the first payload byte.
    private boolean isAckOfCurrentCommand(byte[] data, int len) {
        // For a command of type 5 with payload {7}, the ack {5, 7} matches, {5, 8} does not, and a
        // one-byte ack {5} matches on its type alone.
        return len > 0
                && currentRequest != null
                && data[0] == currentRequest.cmd.type
                && (len > 1
                & currentRequest.cmd.type != CtrlCommand.CMD_HANDSHAKE ? (currentRequest.cmd.payload.length > 0 && data[1] == currentRequest.cmd.payload[0]) : true );
    }

    /**
     * Pairs a command with its must-send flag and an optional callback; it is built only through
     * the two factory methods.
     */
    public static class SendingRequest {
        CtrlCommand cmd;
        boolean must;
        FinishSendingCallback finishCallback;

        private SendingRequest(CtrlCommand cmd, boolean must,FinishSendingCallback finishCallback) {
            this.cmd = cmd;
            this.must = must;
            this.finishCallback = finishCallback;
        }

        public static SendingRequest newMustSendRequest(CtrlCommand cmd,FinishSendingCallback finishCallback) {
            return new SendingRequest(cmd, true,finishCallback);
        }

        public static SendingRequest newNormalSendRequest(CtrlCommand cmd,FinishSendingCallback finishCallback) {
            return new SendingRequest(cmd, false,finishCallback);
        }
    }

    public interface FinishSendingCallback{
        void onFinishSending(boolean ack,byte[] data,int dataLen);
    }
}
