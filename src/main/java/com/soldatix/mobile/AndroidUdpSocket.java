/*
 * Listens for UDP datagrams on a given port on a background thread and hands each one that parses
 * as a Message to the SystemDispatcher, as a map with the raw text and the sender's IP address.
 * The constructor opens the socket, creates a screen wake lock and starts the thread; any failure
 * there is dispatched as a socket error instead of thrown. Suspend and Resume flip an
 * AtomicBoolean shared with the thread, which checks it after each receive. Parsing only acts as a
 * filter: the dispatched payload is always the original string, never the parsed object.
 */
package com.soldatix.mobile;

import android.content.Context;
import android.os.PowerManager;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import quickandroid.SystemDispatcher;

class AndroidUdpSocket {
    /**
     * The thread started at the end reads m_socket and m_wakeLock, so both must be assigned before
     * m_thread.start().
     */
    AndroidUdpSocket(Context context, int listenPort){
        try{
            // Create socket
            SoldatixNatives.logDebug("Android-Socket: Creating UDP socket");
            // Any failure in this block is reported as errorCode 1 and not thrown, so the socket,
            // wake lock and thread after the failing step stay unset; m_active is always set.
            m_socket = new DatagramSocket(listenPort);

            // Create wake lock for multicast reception
            SoldatixNatives.logDebug("Android-Socket: Creating wake lock");
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // ACQUIRE_CAUSES_WAKEUP makes each acquire turn the screen on, which is what the
            // reception loop relies on; the tag only labels the lock.
            m_wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "WAKEUP");

            // Thread for message reception
            SoldatixNatives.logDebug("Android-Socket: Starting UDP reception thread");

            // Instance run method in thread
            m_thread = new Thread(new GetSocketMessages());
            m_thread.start();
        }
        catch(Exception exception){
            SoldatixNatives.logWarning("Android-Socket: UDP socket creation failed");
            SoldatixNatives.logWarning("Android-Socket: " + exception.getMessage());
            Map<String, Object> socketError = new HashMap<>();
            socketError.put("errorCode", 1);
            // Listeners tell a creation failure apart from received messages by the dispatch name
            // and the errorCode key.
            SystemDispatcher.dispatch(SYSTEM_DISPATCH_SOCKET_ERROR, socketError);
        }
    }

    void Suspend(){
        SoldatixNatives.logDebug("Android-Socket: Suspending UDP reception");
        // The socket stays open and the thread keeps reading, so datagrams arriving while
        // suspended are consumed and dropped rather than queued.
        m_active.set(false);
    }

    void Resume(){
        SoldatixNatives.logDebug("Android-Socket: Resuming UDP reception");
        m_active.set(true);
    }

    class GetSocketMessages implements Runnable{
        @Override
        public void run() {
            SoldatixNatives.logDebug("Android-Socket: Running UDP reception thread");
            while(true){
                try{
                    // Get UDP datagram
                    byte [] receiveData = new byte[10000];
                    DatagramPacket datagram = new DatagramPacket(receiveData, receiveData.length);
                    m_socket.receive(datagram);

                    // Get datagram actual content
                    String message = new String(datagram.getData(), 0, datagram.getLength());
                    SoldatixNatives.logDebug("Android-Socket: UDP Message received");

                    // Do nothing if inactive
                    if(!m_active.get()){
                        SoldatixNatives.logDebug("Android-Socket: UDP monitoring inactive");
                        continue;
                    }

                    // Convert received message to structured version
                    // Mapper with case ignore in properties and enums
                    ObjectMapper objectMapper = new ObjectMapper();
                    objectMapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
                    objectMapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_ENUMS, true);
                    // With this flag, an unrecognised applicationType becomes
                    // ApplicationType.Unknown instead of failing.
                    objectMapper.configure(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_USING_DEFAULT_VALUE, true);

                    // Deserialize
                    Message receivedMessage = objectMapper.readValue(message, Message.class);

                    // Get wake lock and release right away
                    SoldatixNatives.logDebug("Android-Socket: Acquiring and releasing wakelock");
                    // Acquire followed at once by release only wakes the screen; the lock is not
                    // held while the message is dispatched.
                    m_wakeLock.acquire();
                    m_wakeLock.release();

                    // Dispatch system message
                    Map<String, Object> socketMessageReceived = new HashMap<>();
                    socketMessageReceived.put("message", message);
                    socketMessageReceived.put("senderAddress", datagram.getAddress().getHostAddress());
                    SystemDispatcher.dispatch(SYSTEM_DISPATCH_SOCKET_MESSAGE_RECEIVED, socketMessageReceived);
                }
                catch(Exception exception)
                {
                    SoldatixNatives.logWarning("Android-Socket: Unexpected message received");
                    SoldatixNatives.logWarning("Android-Socket: " + exception.getMessage());
                }
            }
        }
    }

    // Socket objects
    private DatagramSocket m_socket;
    private Thread m_thread;
    /**
     * Starts true, so reception is live as soon as the thread runs.
     */
    private AtomicBoolean m_active = new AtomicBoolean(true);
    PowerManager.WakeLock m_wakeLock;

    // System messages
    private static final String SYSTEM_DISPATCH_SOCKET_MESSAGE_RECEIVED = "com.soldatix.mobile.socket_message_received";
    private static final String SYSTEM_DISPATCH_SOCKET_ERROR = "com.soldatix.mobile.socket_error";
}
