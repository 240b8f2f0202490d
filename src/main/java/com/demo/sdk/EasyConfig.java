/*
 * Sends a Wi-Fi password to nearby devices by encoding it in UDP traffic, then polls the network
 * for a device that answers. start pads and AES-encrypts the password into _encryptedPsk, opens a
 * broadcast socket and runs SendRunnable on a new thread. That thread keeps repeating a multicast
 * sequence whose packet lengths and group addresses carry the data. Each time the elapsed share of
 * _timeout reaches a new whole percent, it broadcasts a query and parses one reply. It ends the
 * session through stop once a device IP is parsed or the timeout is reached, which closes both
 * sockets and notifies the stop listener.
 */
package com.demo.sdk;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class EasyConfig {
    /**
     * Holds the encrypted password in 16-byte blocks; only the first _pskSize bytes are sent, two
     * per multicast address.
     */
    private byte[] _encryptedPsk = new byte[128];

    private OnStopListener _onStopListener;

    private OnProgressListener _onProgressListener;

    /**
     * Encrypted length, a multiple of 16 from 16 to 128; it stays 0 for an empty password until
     * the sender thread sets it.
     */
    private int _pskSize = 0;

    private SendRunnable _sendRunnable;

    private int _timeout = 60000;

    private int _lastPercent;

    private long _startTime;

    private UdpSocket _broadcastUdp;
    private UdpSocket _udp;

    /**
     * The buffer bytes are the same for every packet; only the length passed to send differs.
     */
    private byte[] _udpSendBuffer = new byte[1024];

    String convertDecimalToHex(int value) {
        return Integer.toHexString(value);
    }

    /**
     * Lets SendRunnable reach the outer stop rather than its own stop method of the same name.
     */
    private EasyConfig _self = this;

    private class SendRunnable implements Runnable {
        /**
         * volatile because stop may set it from another thread; it is checked only at the top of a
         * round, so a round already in progress finishes first.
         */
        private volatile boolean _stop = false;

        @Override
        public void run() {
            // 发送
            while (!_stop) {
                // 配置多播
                _udp = new UdpSocket(25001);
                _udp.connect("228.4.5.6", 12345);
                _udp.setTimeout(2);

                // 无密码时按16字节零数据发送
                if (_pskSize == 0) {
                    for (int i = 0; i < 16; i++) {
                        _udpSendBuffer[i] = 0;
                    }
                    // With an empty password _pskSize becomes 16, so eight address pairs are sent
                    // from _encryptedPsk as it was left.
                    _pskSize = 16;
                }

                // 发送起始包
                for (int i = 0; i < 2; i++) {
                    _udp.send(_udpSendBuffer, 20);
                    sleep(10);

                    _udp.send(_udpSendBuffer, 2);
                    sleep(10);
                }

                for (int i = 1; i <= _pskSize / 2; i++) {
                    // 拼接多播的IP地址
                    String ip;
                    ip = mac2Ip(_encryptedPsk[(i - 1) * 2], _encryptedPsk[(i - 1) * 2 + 1], i);
                    // 更新多播IP
                    _udp.close();
                    _udp = new UdpSocket(25001);
                    _udp.connect(ip, 12345);
                    _udp.setTimeout(2);

                    _udp.send(_udpSendBuffer, 150);
                    sleep(10);
                }

                // 发送结束
                _udp.send(_udpSendBuffer, 30);
                sleep(10);
                // 关闭udp
                _udp.close();

                // 进度百分比变化时广播查询设备应答
                int interval = (int)(System.currentTimeMillis() - _startTime);
                // Truncated percentage of elapsed time: with the default 60000 ms, 30000 ms gives
                // 50. The query and parse below run only when this value changes.
                int percent = (int)((float)interval/(float)_timeout * 100f);
                if (percent != _lastPercent){
                    byte[] cmd = "@LT_EASY_DEVICE@".getBytes();
                    _broadcastUdp.send("255.255.255.255", cmd, 55555);
                    if (_onProgressListener != null) {
                        String ip = null;
                        String mac = null;
                        String id = null;
                        // A single read; when it returns null, onData still fires with null ip,
                        // mac and id.
                        byte[] data = _broadcastUdp.read();

                        // 解析数据
                        if (data != null)
                        {
                            // Reply layout: bytes 32..35 hold the IPv4 address, 36..41 the MAC,
                            // byte 42 the id length, and the id follows; shorter replies leave all
                            // three null.
                            if (data.length > 42) {
                                // Ip
                                ip = (data[32] & 0xff) + "." + (data[33] & 0xff) + "." + (data[34] & 0xff) + "." + (data[35] & 0xff);

                                // Mac address
                                mac = "";
                                for (int i = 36; i < 42; i++) {

                                    int temp;
                                    // Maps the signed byte to 0..255, e.g. -86 becomes 170 and
                                    // then "aa"; a single hex digit gets a leading 0.
                                    if(data[i]<0){
                                        temp=data[i]+256;
                                    }else{
                                        temp=data[i];
                                    }

                                    String strtemp=""+convertDecimalToHex(temp);
                                    if(strtemp.length()==1){
                                        strtemp="0"+strtemp;
                                    }
                                    mac = mac + strtemp;
                                    if (i != 41) {
                                        mac = mac + ":";
                                    }
                                }

                                // Id
                                if ((data.length - 43) == data[42]) {
                                    id = new String(data, 43, data[42]);
                                }
                            }

                        }

                        _onProgressListener.onData(percent, ip, mac, id);
                        // A parsed IP counts as success. Without a progress listener no reply is
                        // read, so only reaching 100 percent ends the session.
                        if (ip != null || percent >= 100) {
                            _self.stop();
                        }
                    } else if (percent >= 100) {
                        _self.stop();
                    }
                    _lastPercent = percent;
                }
            }
        }

        public void stop() {
            _stop = true;
        }
    }

    public void start(String pwd) {
        // Pwd to byte[]
        byte[] realPsk = pwd.getBytes();
        int realPskSize = realPsk.length;
        byte[] psk = new byte[128];
        // The password's bytes must fit in 128 or arraycopy throws; the rest of psk stays zero as
        // padding.
        System.arraycopy(realPsk, 0, psk, 0, realPskSize);

        // Encrypted
        if (realPskSize != 0) {
            // Rounds up to the next multiple of 16: 20 bytes give 32, and any length from 17 to 32
            // gives 32.
            if (realPskSize > 112) {
                _pskSize = 128;
            } else if (realPskSize > 96) {
                _pskSize = 112;
            }else if (realPskSize > 80) {
                _pskSize = 96;
            }else if (realPskSize > 64) {
                _pskSize = 80;
            }else if (realPskSize > 48) {
                _pskSize = 64;
            } else if (realPskSize > 32) {
                _pskSize = 48;
            }else if (realPskSize > 16) {
                _pskSize = 32;
            }else
                _pskSize = 16;

            _encryptedPsk = aesEncrypt(psk, _pskSize);
        }

        _broadcastUdp = new UdpSocket(25000);
        _broadcastUdp.setTimeout(2);

        // 启动发送
        _sendRunnable = new SendRunnable();
        new Thread(_sendRunnable).start();

        // 获取开始时间
        _startTime = System.currentTimeMillis();
    }

    // 停止
    public void stop() {
        // start must have run first, because _sendRunnable is dereferenced without a check. The
        // sender thread also calls this, so onStop may fire on that thread.
        _sendRunnable.stop();
        if (_udp != null)
            _udp.close();
        if (_broadcastUdp != null)
            _broadcastUdp.close();
        if (_onStopListener != null){
            _onStopListener.onStop();
        }
        System.gc();
    }

    /**
     * 设置超时时间
     * @param timeout ms
     */
    public void setTimeout(int timeout) {
        _timeout = timeout;
    }

    // 延时毫秒
    private void sleep(int ms)
    {
        // Interruption is ignored, so the sender leaves only through its _stop flag.
        try {Thread.sleep(ms);}catch (Exception e){}
    }

    // 按16字节分块AES加密密码
    private static byte[] aesEncrypt(byte[] realPsk, final int realPskSize) {
        // The result is always 128 bytes, and blocks past realPskSize stay zero.
        byte[] psk = new byte[128];
        byte[] decryptKeyByte = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };// AES_KEY_PLACEHOLDER

        try {
            byte[] tmp = new byte[16];
            // ECB with no padding encrypts each 16-byte block on its own, so the loops below must
            // supply whole blocks.
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            SecretKeySpec key = new SecretKeySpec(decryptKeyByte, "AES");
            cipher.init(Cipher.ENCRYPT_MODE, key);

            // psk size > 16byte
            if (realPskSize > 16) {
                int i = 0;
                int j = 0;
                // Example: a size of 48 encrypts the blocks at offsets 0, 16 and 32.
                for (j = 0; j < realPskSize / 16; j++) {
                    for (i = 0; i < 16; i++)
                        tmp[i] = realPsk[j * 16 + i];
                    byte[] b = cipher.doFinal(tmp);
                    for (i = 0; i < 16; i++)
                        psk[j * 16 + i] = b[i];
                }
                // Runs only for sizes that are not multiples of 16, which start never passes; the
                // tail is zero-filled to a full block.
                if (realPskSize % 16 != 0) {
                    for (i = 0; i < realPskSize % 16; i++)
                        tmp[i] = realPsk[j * 16 + i];
                    for (i = 0; i < 16 - realPskSize % 16; i++)
                        tmp[realPskSize % 16 + i] = 0;
                    byte[] b = cipher.doFinal(tmp);
                    for (i = 0; i < 16; i++)
                        psk[j * 16 + i] = b[i];
                }
            }
            else {

                int i = 0;
                for(i=0;i<16;i++)
                    tmp[i]=realPsk[i];

                byte[] b = cipher.doFinal(tmp);
                for (i = 0; i < 16; i++)
                    psk[i] = b[i];
            }
        }
        catch(NoSuchAlgorithmException error){
        }
        catch(NoSuchPaddingException error){
        }
        catch(IllegalBlockSizeException error){
        }
        catch(InvalidKeyException error){
        }
        catch(BadPaddingException error){
        }
        // A cipher exception is swallowed, so the returned array may be partly or wholly zero.
        return psk;
    }

    // 密码转IP（228.group.H.L)
    private String mac2Ip(byte h, byte l, int group) {
        int ipPart3, ipPart4;

        // Signed bytes become 0..255 so each one is a valid octet; group is the 1-based pair
        // index.
        ipPart3 = h < 0 ? h+256 : h;
        ipPart4 = l < 0 ? l+256 : l;
        return "228." + group + "." + ipPart3 + "." + ipPart4;
    }

    public void setOnProgressListener(OnProgressListener onProgressListener)
    {
        _onProgressListener = onProgressListener;
    }

    public void setOnStopListener(OnStopListener onStopListener)
    {
        _onStopListener = onStopListener;
    }

    public interface OnStopListener
    {
        void onStop();
    }

    public interface OnProgressListener
    {
        void onData(int percent, String ip, String mac, String id);
    }
}
