/*
 * Keeps one MINA TCP connection to the IM server at the host and port from MobDitsConfig. Packets
 * go out as text, and received ones go to an IMMinaClientHandler. firstConnect builds a fresh
 * connector whose chain runs the reconnection hook, then the codec, then the executor, and
 * connects synchronously. If a session closes while the "reconnection" filter is still in the
 * builder, a background thread waits 3 seconds and retries, up to RECONNECTTIMES times. disconnect
 * sets isDisconnecting and removes that filter first, so a deliberate close does not retry. State
 * changes go out as the broadcasts "IM_onconnect" and "IM_disconnect" and through
 * IMConnectListener.onConnection.
 */
package com.ixmelor.smartfront.chat.socket;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ixmelor.android.MobDitsConfig;
import com.ixmelor.android.utils.NetUtils;
import com.ixmelor.smartfront.chat.rebuild_chartparket.IMParket;
import com.ixmelor.smartfront.chat.smack.IMConnectListener;
import com.ixmelor.smartfront.chat.smack.IMReceivePacketListener;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.core.filterchain.IoFilter;
import org.apache.mina.core.filterchain.IoFilterAdapter;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.IoFutureListener;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

public class IMConnection {
    private static final String TAG = "IMConnection: " ;
    private static IMConnection INSTANCE;
    private NioSocketConnector connector ;
    private SocketAddress address;
    private Context mContext ;
    private IoSession minaSession ;
    private final int TIMEOUT = 20000 ;
    private IMConnectListener mConnectListener ;
    /**
     * 是否主动断开连接，主动断开时不再重连
     */
    private boolean isDisconnecting = false ;
    /**
     * 最大重连次数
     */
    private static int RECONNECTTIMES = 5 ;
    /**
     * 重连次数统计
     */
    private int mReconnectTimes = 0 ;
    private IMReceivePacketListener mReceiveListener ;

    public IMConnection(Context context, IMReceivePacketListener receiveListener) {
        this.mContext = context;
        this.mReceiveListener = receiveListener ;
    }

    /**
     * The first call's context and listener are kept. Later calls return the same object and
     * ignore their arguments, so a new listener must go through setReceiveListener.
     */
    public static IMConnection getInstance(Context context, IMReceivePacketListener receiveListener){
        if(INSTANCE==null){
            INSTANCE = new IMConnection(context, receiveListener);
        }
        return INSTANCE ;
    }


    /**
     * Must run before setDisnetListener and doConnect, which both use connector. With a null
     * receive listener no handler is set here, so one has to be supplied through
     * setReceiveListener before connecting.
     */
    private void initConnector(){
        Log.d(TAG,"初始化minaconector");
        connector = new NioSocketConnector() ;
        DefaultIoFilterChainBuilder chain = connector.getFilterChain();
        connector.getSessionConfig().setReceiveBufferSize(8128);
        // The codec is added before the executor, so handler callbacks get decoded strings on pool
        // threads. The default executor is ordered: a session's events run one at a time, in order.
        chain.addLast("myChin", new ProtocolCodecFilter(new IMProtocalFactory()));
        chain.addLast("threadPool", new ExecutorFilter());
        connector.setConnectTimeoutMillis(TIMEOUT);
        connector.getSessionConfig().setReadBufferSize(20480);
        if(mReceiveListener!=null){
            connector.setHandler(new IMMinaClientHandler(mReceiveListener));
        }
    }


    private void setDisnetListener(){
        final DefaultIoFilterChainBuilder chain = connector.getFilterChain();//connector连接之前就需要有这个拦截器
        chain.addFirst("reconnection", new IoFilterAdapter() {
            @Override
            public void sessionClosed(IoFilter.NextFilter nextFilter, IoSession ioSession) throws Exception {
                Log.d(TAG, " 连接中断");
                sendDisconnectCast();
                nextFilter.sessionClosed(ioSession);
                // Removing the filter from the builder does not take it out of a session that
                // already exists, so this hook still fires. This check on the builder is what
                // stops a retry: disconnect and firstConnect remove the name before closing, so
                // only an unexpected close gets past it.
                if (chain.contains("reconnection")) {
                    Log.v(TAG, " 连接异常中断");
                    //重连
                    Log.d(TAG, "isDisconnecting: " + String.valueOf(isDisconnecting));
                    // Runs on a new thread because reConnect sleeps and waits for the connect,
                    // which would otherwise stall the MINA I/O thread delivering this event.
                    new Thread(new ReconnnectThread()).start();
                }
            }
        });
    }

    private synchronized void removeDisnetListener(){
        DefaultIoFilterChainBuilder chain = connector.getFilterChain();
        if (chain.contains("reconnection")) {
            chain.remove("reconnection");
        }
    }

    /**
     * 设置服务器返回包的监听
     * @param listener
     */
    public void setReceiveListener(IMReceivePacketListener listener){
        //强制覆盖
        mReceiveListener = listener ;
        // The listener is also stored in the field, so a connector later rebuilt by initConnector
        // gets a handler for the same listener.
        if(connector!=null){
            connector.setHandler(new IMMinaClientHandler(listener));
        }
    }


    public void setConnecterListener(IMConnectListener listener){
        mConnectListener = listener ;
    }

    /**
     * Resets the retry budget. It does nothing at all while the network is down, and no retry is
     * scheduled then. The old connector's reconnection filter is removed before dispose so that
     * closing its sessions starts no retry. Connect errors are printed, not rethrown, so callers
     * learn the result only from isConnected or the listeners.
     */
    public void firstConnect(){
        mReconnectTimes = 0 ;
        if(NetUtils.isNetworkAlive(mContext)){
            if(connector!=null){
                removeDisnetListener();
                connector.dispose();
            }
            initConnector();
            try {
                setDisnetListener();
                doConnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Blocks the caller until the connect succeeds or the connector's 20000 ms TIMEOUT runs out.
     * On a failed connect, MINA's getSession throws, and reConnect catches that to schedule
     * another attempt. On success, onConnection is called on mConnectListener, so
     * setConnecterListener must be called before connecting.
     */
    public void doConnect() throws Exception{

        Log.i(TAG, "正在连接");
        MobDitsConfig config = MobDitsConfig.get(mContext);
        address = new InetSocketAddress(config.imXmppHost, config.imXmppPort);
        ConnectFuture confuture = connector.connect(address);
        confuture.awaitUninterruptibly();
        //连接完成，获取会话
        minaSession = confuture.getSession();
        //连接上之后，改变断线标志
        isDisconnecting = false ;

        if (isConnected()) {
            Log.v(TAG, "连接成功");
            mReconnectTimes = 0 ;
            sendOnconnectCast();
            mConnectListener.onConnection();
        }
    }

    /**
     * 断线重连
     */
    private synchronized void reConnect(){
        // 如果不是主动断开，且未达到上限，且网络正常，且未连接，继续重连
        if (!isDisconnecting&&mReconnectTimes<RECONNECTTIMES&& NetUtils.isNetworkAlive(mContext)&&(minaSession==null||!minaSession.isConnected())) {
            Log.d(TAG, "重连中...");
            // A connector rebuilt here gets the codec, the executor and the handler, but not the
            // reconnection filter, which only setDisnetListener adds.
            if(connector== null||connector.isDisposed()){
                this.initConnector();
            }
            // The count goes up before each attempt. With RECONNECTTIMES 5 and every attempt
            // failing, calls see counts 0 through 4 and try, then the sixth call sees 5 and stops.
            // That caps it at 5 attempts until a success resets the count. The retry recurses
            // while holding this object's lock, so removeDisnetListener, and through it
            // disconnect, waits for each 3-second sleep to finish.
            mReconnectTimes++;

            try {
                doConnect();
            } catch (Exception e) {
                e.printStackTrace();
                Log.d(TAG, "连接失败,等待3秒重连");
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                reConnect();
            }
        }

    }

    /**
     * The order matters. The flag and the filter removal come before close, so the close neither
     * passes reConnect's check nor starts a retry thread. Session and connector are both dropped,
     * so the next connection has to go through firstConnect.
     */
    public void disconnect(){
        isDisconnecting = true;
        try{
            if(connector!= null){
                //下线阻止重连
                removeDisnetListener();
                if(minaSession!= null){
                    minaSession.getCloseFuture();
                    minaSession.close();
                }
                minaSession = null;
                connector.dispose();
                Log.v(TAG, "主动断开连接");
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }

    }

    /**
     * True only for a non-null session that still reports itself connected. Both checks are logged
     * on every call.
     */
    public boolean isConnected(){
        boolean isconnect = false ;
        Log.i(TAG, "minaSession != null : " + String.valueOf(minaSession != null));
        if (minaSession != null) {
            Log.i(TAG, "minaSession isConnected() : " + String.valueOf(minaSession.isConnected()));
            isconnect = minaSession.isConnected() ;
        }
        return isconnect;
    }

    /**
     * buildPocket produces the text, and the codec's encoder turns it into bytes. MINA's write
     * queues the data and returns without waiting. Any exception, including one thrown before a
     * session exists, is printed and dropped, so callers get no failure signal.
     */
    public void sendPacket(IMParket packet){
        String msg = packet.buildPocket();
        Log.v("sendMsg:",""+msg);
        try {
            minaSession.write(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }


    /**
     * 断线任务
     *
     */
    private class DisconnnectThread implements Runnable{
        @Override
        public void run() {
            try{
                if(connector!= null&& minaSession!= null){
                    //下线阻止重连
                    removeDisnetListener();
                    minaSession.getCloseFuture().awaitUninterruptibly();
                    minaSession = null;
                    connector.dispose();
                    Log.v(TAG, "主动断开连接");
                }
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * 重连任务
     *
     */
    private class ReconnnectThread implements Runnable{
        @Override
        public void run() {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            reConnect();
        }
    }

    /**
     * 连接任务
     *
     */
    private class connnectThread implements Runnable{
        @Override
        public void run() {
            try {
                doConnect();
            } catch (Exception e) {
                e.printStackTrace();
                Log.d(TAG, "重连中...");
            }
        }
    }


    private class ConnectListener implements IoFutureListener<ConnectFuture>{

        @Override
        public void operationComplete(ConnectFuture future) {
            try {
                if (future.isConnected()) {
                    Log.v(TAG, "连接成功");
                    minaSession = future.getSession();
                    mConnectListener.onConnection();
                }else {
                    Log.v(TAG, "连接失败");
                }
            } catch(Exception e){
                e.printStackTrace();
                Log.d(TAG, "连接失败,等待3秒重连");
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                Log.d(TAG, "重连中...");
            }

        }

    }


    /**
     * Sent with an action string and no extras, so receivers can only match on "IM_disconnect".
     */
    private void sendDisconnectCast(){
        Intent intent= new Intent();
        intent.setAction("IM_disconnect");
        mContext.sendBroadcast(intent);
        Log.i(TAG,"发送断线事件广播");
    }

    /**
     * Counterpart of sendDisconnectCast, sent from doConnect before the listener's onConnection.
     */
    private void sendOnconnectCast(){
        Intent intent = new Intent();
        intent.setAction("IM_onconnect");
        mContext.sendBroadcast(intent);
        Log.i(TAG,"发送连线事件广播");
    }
}
