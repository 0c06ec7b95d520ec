/*
 * Runs one peer-to-peer session with a device through PPPP_APIs. ConnectThread opens the session
 * by UID and starts IOCtrlRecvThread, which answers the authentication challenge, installs the
 * session AES key and then decodes control replies for the listeners. StartAVThread, started by
 * startAV, waits for that handshake and then starts AVRecvThread, which sorts decrypted packets
 * into audio, video and record queues; AudioPlayThread, VideoPlayThread and RecordThread drain
 * those queues, and IntercomThread sends microphone audio back. Outgoing commands pass through
 * writeCommand and encryptPacket. The threads share sessionHandle, running, authenticated,
 * authFinished, aesKey and connState, so startConnect must come first, and closeSession clears
 * running and closes the handle.
 */
package net.cytania.smarthome;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

import com.decoder.util.AESCodec;
import com.decoder.util.AviRecord;
import com.decoder.util.G711;
import com.decoder.util.H264Codec;
import com.p2p.protocol.AuthInfo;
import com.p2p.protocol.AuthInfo2;
import com.p2p.protocol.ScheduleInfo;
import com.p2p.protocol.Room;
import com.p2p.protocol.CommandFrame;
import com.p2p.protocol.ConnectionConfig;
import com.p2p.protocol.DeviceInfo;
import com.p2p.protocol.DeviceSettings;
import com.p2p.protocol.Scene;
import com.p2p.protocol.PacketHeader;
import com.p2p.protocol.SessionInfo;
import com.p2p.pppp_api.AVFrameHead;
import com.p2p.pppp_api.AVIOCtrlHead;
import com.p2p.pppp_api.AVStreamIOHead;
import com.p2p.pppp_api.Ex_AuthHead;
import com.p2p.pppp_api.Ex_IOCTRLAVStream;
import com.p2p.pppp_api.Ex_IOCTRLPlayRecord;
import com.p2p.pppp_api.PPPP_APIs;
import com.p2p.pppp_api.st_WiFly_Session;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import net.cytania.signin.auth.AuthPresenter;
import net.cytania.signin.auth.AuthPresenter2;
import net.cytania.signin.model.AuthUser;
import net.cytania.signin.model.Result;
import net.cytania.signin.util.AppUtils;
import net.cytania.signin.view.AuthView;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Implements AuthView so that the AuthPresenter built in the constructor can report back to this
 * object: showProgress ignores progress, and handleResult acts on request codes 8 and 11.
 */
public class CameraConnection implements AuthView {
    /**
     * This flag is static, so it covers every instance. While any connection has its AudioTrack
     * open, openAudio on another instance returns false until some instance's closeAudio clears
     * the flag.
     */
    static boolean audioOpened;
    /**
     * Static and false by default. While it is false, startAudio, startIntercom, enableSound and
     * disableSound return -5000, and StartAVThread reports status 2102 instead of waiting for
     * authentication.
     */
    public static boolean audioEnabled;
    /**
     * Static and guarded by the static recordLock, so only one connection in the process records
     * at a time. startRecording sets it, RecordThread's loop runs while it stays set, and
     * AVRecvThread copies video packets into recordBuffer only while it is true.
     */
    private static volatile boolean isRecording;
    private static Object recordLock = new Object();
    private TimerTask timeoutTask;
    private Timer timeoutTimer;
    /**
     * Built in the constructor with this object as its view. After a successful handshake,
     * handleAuth calls its addHost or newIdle depending on authStatus.
     */
    AuthPresenter2 signInHelper = null;
    public G711 g711Codec = null;
    /**
     * The device's row id in CameraDatabase. handleResult narrows it to int for the update and
     * delete calls.
     */
    long cameraId = 0L;
    public String username = "";
    /**
     * Held apart from uid. resetUid copies it into uid, and handleAuth passes it to signInHelper
     * after authentication.
     */
    String pendingUid = "";
    int streamChannel = 1;
    /**
     * Starts at 99. handleResult stores 0 or 99 on success and 999 on failure, and 999 stops
     * ConnectThread from opening a session. handleAuth sends the value as the flags byte of
     * AuthInfo2; after a successful handshake, 100 leads to addHost and 101 leads to newIdle.
     */
    public int authStatus = 99;
    int pendingIndex = -1;
    int retryCount = 0;
    /**
     * Its bytes are the AES key that handleAuth uses to encrypt the challenge answer and to
     * decrypt the session key into aesKey. The key length passed is the byte length of this
     * string.
     */
    String accessKey = "";
    public int ioctrlCount = 0;
    public String password = "";
    public Bitmap snapshot = null;
    public String deviceType = "c";
    public String deviceName = "";
    /** 1 when the gateway has a security (arming) password set (reply 8277). */
    public int camType = 0;
    /** Defense state: 1 when the camera's defense (reply 69) or the gateway's alarm is armed. */
    public int frameIndex = 0;
    public int audioIndex = 0;
    public String deviceLabel = "";
    /** The gateway's RF node id (hex), from the room list reply 4113. */
    public String userId = "";
    public boolean firstFrame = false;
    public int deviceIndex = 0;
    String uid = "";
    public int camIndex = -1;
    long playbackTime = 0L;
    /**
     * Set by startAV: 1 for live view, 3 for playback. AVRecvThread also passes it as the channel
     * number to each read and buffer check, and sendPlayback and stopAV branch on the value 3.
     */
    byte playMode = 1;
    /**
     * The state reported through notifyStatus. 2101 means connecting; 2103 or 2105 means
     * connecting or starting failed; 2104 means rejected authentication; 2106 means a read thread
     * lost the session; 2107 and 2108 come from auth replies 6 and 8; 2110 means authenticated;
     * 2111 and 2112 follow a failed sign-in result. For most read errors IOCtrlRecvThread leaves
     * 2107 and 2108 in place, and 2111 and 2112 block reconnection in ConnectThread.
     */
    int connState = 2100;
    /**
     * The connection mode that WiFly_Check reports after connecting, or -1 until then.
     * VideoPlayThread sends it as the second value of status 0x10000.
     */
    int sessionMode = -1;
    /**
     * Milliseconds that ConnectThread sleeps before connecting. Each startConnect call sets it; 0
     * or less means no wait.
     */
    int reconnectDelay = 0;
    /**
     * Counts type 12 control replies that carry at least 24 payload bytes.
     */
    int eventCount = 0;
    /**
     * These three flags mirror payload bytes 0, 1 and 2 of a type 18 reply, and any non-zero byte
     * means true. setAlarmSwitch with isAllOff clears all three before it sends command 17.
     */
    boolean emailEnabled = false;
    boolean eventEnabled = false;
    boolean motionEnabled = false;
    boolean firstConnect = true;
    /**
     * Rolling xor keys: ioctrlXorKey for outgoing control packets (type 4) and avXorKey for frame
     * packets (type 3). encryptPacket writes the current key into byte 8, xors the payload with
     * it, and replaces the key with byte 0 xor the key. For example, key 2 with byte 0 at 0x14
     * xors the payload with 2 and makes 0x16 the next key.
     */
    byte ioctrlXorKey = 2;
    byte avXorKey = 3;
    /**
     * The native session handle, or -1 without a session. ConnectThread sets it, closeSession and
     * resetSession reset it, and most public senders return -5000 while it is negative.
     */
    int sessionHandle = -1;
    /**
     * The session key. ConnectThread zeroes it before each connect, and handleAuth fills it by
     * decrypting the key the device sends. encryptPacket and decodePacket pass key length 16, so
     * only the first 16 of its 32 bytes are used.
     */
    byte[] aesKey = new byte[32];
    /**
     * Only a successful key decryption in handleAuth sets it, and ConnectThread clears it. Until
     * it is true, writeCommand refuses every channel except the handshake channel with -5001.
     */
    volatile boolean authenticated = false;
    /**
     * Set by each final auth reply (3, 4, 6 or 8) so that StartAVThread stops waiting. It does not
     * mean the handshake succeeded.
     */
    volatile boolean authFinished = false;
    /**
     * The stop flag for this connection. ConnectThread sets it before starting IOCtrlRecvThread.
     * closeSession, IOCtrlRecvThread.stopThread and an auth failure clear it, and the receive,
     * play, record and intercom loops end once it is false.
     */
    volatile boolean running = false;
    /**
     * Created by openAudio and released by closeAudio. AudioPlayThread writes decoded PCM and
     * silence into it.
     */
    private AudioTrack audioTrack = null;
    /**
     * Filled from type 75 control replies with at least 80 payload bytes.
     */
    public PacketHeader pppoe = new PacketHeader();
    /**
     * Frame listeners receive decoded pictures through notifyFrame and status codes through
     * notifyStatus. Each list serves as its own lock and stays locked while its listeners run.
     */
    private LinkedList<ImageLoadCallback> frameListeners = new LinkedList<>();
    /**
     * Control listeners receive replies and type 101 connection-state packets from
     * notifyIOCtrlListeners, in the order they were added.
     */
    private LinkedList<ResponseListener> ioCtrlListeners = new LinkedList<>();
    private ConnectThread connectThread = null;
    private StartAVThread startThread = null;
    private AVRecvThread avReceiveThread = null;
    private IOCtrlRecvThread ioctrlThread = null;
    private AudioPlayThread audioPlayThread = null;
    private VideoPlayThread videoPlayThread = null;
    private IntercomThread intercomThread = null;
    private RecordThread recordThread = null;
    /**
     * IntercomThread sets it once capture begins, and IntercomThread.stopThread clears it after an
     * 800 ms wait.
     */
    volatile boolean intercomActive = false;
    /**
     * AVRecvThread pushes type 3 packets into audioBuffer and type 2 packets into videoBuffer, and
     * also into recordBuffer while recording; the play and record threads pop them. Each entry
     * still starts with the 16-byte frame head.
     */
    private BufferQueue audioBuffer = new BufferQueue();
    private BufferQueue videoBuffer = new BufferQueue();
    private BufferQueue recordBuffer = new BufferQueue();
    public ArrayList<String> deviceNames = new ArrayList<>();
    public ArrayList<String> deviceIds = new ArrayList<>();
    public ArrayList<String> groupNames = new ArrayList<>();
    public ArrayList<String> groupIds = new ArrayList<>();
    public ArrayList<String> sceneNames = new ArrayList<>();
    public ArrayList<String> sceneIds = new ArrayList<>();
    public ArrayList<String> userNames = new ArrayList<>();
    public ArrayList<String> userIds = new ArrayList<>();
    public int alarmCount = 0;
    public int zoneCount = 0;
    public int sceneCount = 0;
    public int ruleCount = 0;
    public int timerCount = 0;
    public int linkCount = 0;
    public int keyCount = 0;
    public int deviceCount = 0;
    public int groupCount = 0;
    /**
     * resetSession and closeSession run clearItems on most of these lists, which also drops each
     * frame's schedules list.
     */
    public List<CommandFrame> lampItems = new ArrayList<>();
    public List<CommandFrame> colorLampItems = new ArrayList<>();
    public List<CommandFrame> curtainItems = new ArrayList<>();
    public List<CommandFrame> rollGateItems = new ArrayList<>();
    public List<CommandFrame> doorBellItems = new ArrayList<>();
    public List<CommandFrame> windowItems = new ArrayList<>();
    public List<CommandFrame> switchItems = new ArrayList<>();
    public List<CommandFrame> foldingDoorItems = new ArrayList<>();
    public List<CommandFrame> outletItems = new ArrayList<>();
    public List<CommandFrame> valveItems = new ArrayList<>();
    public List<CommandFrame> feederItems = new ArrayList<>();
    public List<CommandFrame> voiceControlItems = new ArrayList<>();
    /**
     * resetSession and closeSession reset these ready flags to false.
     */
    public boolean alarmReady = false;
    public boolean zoneReady = false;
    public boolean sceneReady = false;
    public boolean ruleReady = false;
    public boolean timerReady = false;
    public boolean linkReady = false;
    public List<CommandFrame> setTopBoxItems = new ArrayList<>();
    public List<CommandFrame> fanItems = new ArrayList<>();
    public List<CommandFrame> iptvItems = new ArrayList<>();
    public List<CommandFrame> dehumidifierItems = new ArrayList<>();
    public List<CommandFrame> stereoItems = new ArrayList<>();
    public List<CommandFrame> projectorItems = new ArrayList<>();
    public List<CommandFrame> robotVacuumItems = new ArrayList<>();
    public List<CommandFrame> autoBedItems = new ArrayList<>();
    public List<CommandFrame> blindItems = new ArrayList<>();
    public List<CommandFrame> wirelessChargerItems = new ArrayList<>();
    public List<CommandFrame> ventItems = new ArrayList<>();
    public List<CommandFrame> bedItems = new ArrayList<>();
    public List<CommandFrame> airConditionerItems = new ArrayList<>();
    public List<CommandFrame> dimmerItems = new ArrayList<>();
    public List<CommandFrame> dvdItems = new ArrayList<>();
    public List<CommandFrame> televisionItems = new ArrayList<>();
    public List<CommandFrame> irLightItems = new ArrayList<>();
    public List<CommandFrame> irRelayItems = new ArrayList<>();
    /**
     * resetSession and closeSession empty scenes, alarmZones, healthZones and rooms.
     */
    public Vector<Scene> scenes = new Vector<>();
    public List<DeviceSettings> alarmZones = new ArrayList<>();
    public List<DeviceSettings> healthZones = new ArrayList<>();
    public List<CommandFrame> controlPanelItems = new ArrayList<>();
    ConnectionConfig sessionInfo = null;
    public int listOffset = 0;
    public int listTotal = 0;
    public int listPageSize = 64;
    public List<Room> rooms = new ArrayList<>();
    public int syncIndex = 0;
    public int syncTotal = 0;
    public int syncStatus = 0;
    public long cacheTime1 = 0L;
    public byte[] cacheData1 = null;
    public long cacheTime2 = 0L;
    public byte[] cacheData2 = null;
    public long cacheTime3 = 0L;
    public byte[] cacheData3 = null;
    public long cacheTime4 = 0L;
    public byte[] cacheData4 = null;
    public long cacheTime5 = 0L;
    public byte[] cacheData5 = null;
    public long cacheTime6 = 0L;
    public byte[] cacheData6 = null;
    public long cacheTime7 = 0L;
    public byte[] cacheData7 = null;
    public int modeValue = 0;
    /** The order of the hub's quick controls, a control code a position, for each category (0 defense .. 6 eco). */
    public byte[] alarmData = sortOrder(18);
    /**
     * Like alarmData, each of these starts in the identity order from sortOrder; keyData, for
     * example, starts as {0, 1, 2, 3, 4}.
     */
    public byte[] zoneData = sortOrder(17);
    public byte[] ruleData = sortOrder(10);
    public byte[] timerData = sortOrder(6);
    public byte[] sceneData = sortOrder(5);
    public byte[] linkData = sortOrder(14);
    public byte[] keyData = sortOrder(5);
    /**
     * resetSession and closeSession empty these maps.
     */
    public Map<Integer, Integer> statusMap = new HashMap<>();
    public Map<Integer, Integer> valueMap = new HashMap<>();
    public Map<Integer, Integer> extraMap = new HashMap<>();
    public Map<Integer, Integer> stateMap = new HashMap<>();
    public Map<Integer, Integer> configMap = new HashMap<>();
    /**
     * Parsed from a type 6 reply with at least 70 payload bytes; null until such a reply arrives.
     */
    public DeviceInfo deviceInfo = null;
    /**
     * Parsed from a type 219 reply with at least 52 payload bytes, read directly from the decoded
     * packet at offset 16.
     */
    public SessionInfo settingInfo = null;
    int bytesRead = 0;
    private boolean connectLocked = false;
    /**
     * Users keyed by mobile number, managed by addAuthUser, removeAuthUser and clearAuthUsers.
     * addAuthUser keeps at most one entry per mobile.
     */
    public List<AuthUser> authUsers = new ArrayList<>();

    /**
     * Passes this object to the helper as its view, so the helper's results arrive in
     * handleResult.
     */
    public CameraConnection() {
        if (signInHelper == null) {
            signInHelper = new AuthPresenter(this, ActivityMain.instance);
        }
    }

    /**
     * True for null or an empty string. Whitespace counts as text, so a single space is not blank.
     */
    private boolean isBlank(String s) {
    	if (s == null) {
    		return true;
    	}
    	if (s.length() == 0) {
    		return true;
    	}
    	return false;
    }

    /** The controls of a category in their own order. */
    private static byte[] sortOrder(int count) {
        // Builds the identity order: a count of 5 gives {0, 1, 2, 3, 4}.
        byte[] order = new byte[count];
        for (int i = 0; i < count; i++)
            order[i] = (byte) i;
        return order;
    }

    /**
     * Starts the P2P library with a fixed init string and starts the AES codec. Only the library's
     * result is returned; the AES start is not checked. deinitLibrary shuts both down in the same
     * order.
     */
    public static int initLibrary() {
        int ret = PPPP_APIs.WiFly_Initialize("ADHOAFAJPFJHCKIJAIDBFNECDCJKGOJDGJBPAHHCFEJMOHKJCHFACHLCGKPOIIOFAOJPPACKPKJAEKCOMPMDMLAIICKOBEHFALCFGMANJGOIAKHCAHBEPJNOHMIBBBCLFBBKGKICHFJJDJEPFHCCAG".getBytes());
        AESCodec.AES_Init();
        return ret;
    }
    public static int deinitLibrary() {
        int ret = PPPP_APIs.WiFly_DeInitialize();
        AESCodec.AES_Deinit();
        return ret;
    }

    /**
     * Stops the start, control-receive, AV-receive, video and audio threads in that order, each
     * stopThread joining its thread. IOCtrlRecvThread.stopThread clears running, which also ends
     * the later loops. The record and intercom threads are left alone. Because the method is
     * synchronized, two calls cannot interleave the teardown.
     */
    private synchronized void stopThreads() {
        if (startThread != null) {
            startThread.stopThread();
            startThread = null;
        }
        if (ioctrlThread != null) {
            ioctrlThread.stopThread();
            ioctrlThread = null;
        }
        if (avReceiveThread != null) {
            avReceiveThread.stopThread();
            avReceiveThread = null;
        }
        if (videoPlayThread != null) {
            videoPlayThread.stopThread();
            videoPlayThread = null;
        }
        if (audioPlayThread != null) {
            audioPlayThread.stopThread();
            audioPlayThread = null;
        }
        // Joining keeps a connect attempt that is still running from starting a new
        // IOCtrlRecvThread after the teardown above.
        try {
            if (connectThread != null
                    && true == connectThread.isAlive())
                try {
                    connectThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
        } catch (NullPointerException e) {
        }
        connectThread = null;
    }

    /**
     * The public path for control commands. It sends on channel 4, so the packet is encrypted, and
     * returns the write result, or -5000 without an authenticated session.
     */
    public int sendCommand(int cmd, byte[] data, int dataLen) {
        if (this.sessionHandle >= 0 && this.authenticated) {
            return writeCommand(this.sessionHandle, cmd, data, dataLen, 4);
        }
        return -5000;
    }

    /**
     * Returns -1 when a recording is already running or a RecordThread still exists; otherwise
     * returns the AVI_open result. The file is opened with the h264 tag and the given frame rate,
     * and the thread starts only when AVI_open returns 0 or more.
     */
    public int startRecording(String fileName, float frameRate) {
        // recordLock is static, so every connection shares this check-then-start.
        synchronized (recordLock) {
        	if (true == isRecording) {
                return -1;
            }
        	int ret = -1;
        	if (recordThread == null) {
                System.out.println(" record, strFullFilename="
                        + fileName);
                ret = AviRecord.AVI_open(fileName,
                		frameRate, "h264".getBytes());
                if (ret >= 0) {
                    recordThread = new RecordThread(
                            frameRate);
                    recordThread.start();
                    isRecording = true;
                }
            }
        	return ret;
        }
    }

    /**
     * With isAllOff, the three local flags are cleared and command 17 goes out with no payload;
     * handleAuth does this right after authentication, and a type 18 reply refills the flags.
     * Otherwise commands 13 and 15 each carry one flag byte in a 4-byte payload, sent 4 ms apart.
     * Their write results are combined with bitwise AND, so results of 24 and 24 give 24.
     */
    public int setAlarmSwitch(boolean isAllOff, byte motion, byte hwAlarm) {
        if (this.sessionHandle < 0 || this.authenticated == false) {
            return -5000;
        }
        int rt = 0;
        if (true == isAllOff) {
            emailEnabled = false;
            eventEnabled = false;
            motionEnabled = false;
            rt = writeCommand(this.sessionHandle, 17, null, 0, 4);
        } else {
            byte[] ioSend = new byte[4];
            Arrays.fill(ioSend, (byte) 0);
            ioSend[0] = motion;
            rt = writeCommand(this.sessionHandle, 13, ioSend,
                    ioSend.length, 4);
            try {
                Thread.sleep(4);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            Arrays.fill(ioSend, (byte) 0);
            ioSend[0] = hwAlarm;
            rt = writeCommand(this.sessionHandle, 15, ioSend,
                    ioSend.length, 4) & rt;
        }
        return rt;
    }

    /**
     * Copies pendingUid into uid, the id that startConnect and ConnectThread use.
     */
    public void resetUid() {
        this.uid = pendingUid;
    }

    /**
     * The sign-in helper's progress reports are ignored.
     */
    @Override
    public void showProgress(int value) {
    }

    /**
     * playType 1 selects live view (playMode 1, time 0), and 2 selects playback from nPlaybackTime
     * (playMode 3). Any other value, or a StartAVThread still running, leaves everything as it
     * was. The thread does the waiting, so this method returns at once.
     */
    public void startAV(int playType, int nCamIndex, long nPlaybackTime) {
        System.out.println("P2PDev, startAV, camIndexFistStart="
                + nCamIndex);
        if (this.startThread == null) {
            if (1 == playType) {
                camIndex = nCamIndex;
                playMode = 1;
                playbackTime = 0;
            } else if (2 == playType) {
                camIndex = nCamIndex;
                playMode = 3;
                playbackTime = nPlaybackTime;
            } else {
                return;
            }
            this.startThread = new StartAVThread();
            this.startThread.start();
        }
    }

    /**
     * Receives the result of a sign-in helper request. On success, request 8 stores authStatus 0
     * and request 11 stores 99, and both save the value to the camera's database row. If either
     * fails, authStatus becomes 999, 2111 or 2112 is reported, the camera row is deleted and a
     * failure dialog appears. Database errors are swallowed so that the state change still
     * happens.
     */
    @Override
    public void handleResult(int reqCode, Result result) {
    	int rc = result.getRet();
    	result.getMsg();

		switch (reqCode) {
		case 8:
			if (rc >= 0) {
				authStatus = 0;
				try {
					CameraDatabase.updateReserv4(ActivityMain.instance, (int)this.cameraId, authStatus);
				}catch(Exception ex){}
			} else {
				authStatus = 999;
				connState = 2111;
    			notifyStatus(connState, sessionHandle, 0);
				try {
					CameraDatabase.deleteCamera(ActivityMain.instance,  (int)this.cameraId);
				}catch(Exception ex){}
				DialogHelper.showMessage(ActivityMain.instance, "", ActivityMain.instance.getString(R.string.txt_auth_new_failed), ActivityMain.instance.getString(R.string.btn_ok));
			}
			break;
		case 11:
			if (rc >= 0) {
				authStatus = 99;
				try {
					CameraDatabase.updateReserv4(ActivityMain.instance, (int)this.cameraId, authStatus);
				}catch(Exception ex){}
			} else {
				authStatus = 999;
				connState = 2112;
    			notifyStatus(connState, sessionHandle, 0);
				try {
					CameraDatabase.deleteCamera(ActivityMain.instance,  (int)this.cameraId);
				}catch(Exception ex){}
				DialogHelper.showMessage(ActivityMain.instance, "", ActivityMain.instance.getString(R.string.txt_auth_new_failed), ActivityMain.instance.getString(R.string.btn_ok));
			}
			break;
		}
    }

    /**
     * Moves the stream from the current camIndex to camIndex2. It sends command 2 (and 4 when
     * isAllOff) for the old index, then command 1 (and 3 when isAllOff) for the new one, with 10
     * ms gaps. Nothing is sent for the same index or without an authenticated session. A negative
     * camIndex2 only stops the old stream and leaves camIndex unchanged.
     */
    public void switchCamera(int camIndex2, boolean isAllOff) {
        if (this.sessionHandle < 0
                || false == this.authenticated)
            return;
        if (this.camIndex == camIndex2) {
            return;
        }
        if(this.camIndex>=0) {
        	byte[] ioctrlData2 = new Ex_IOCTRLAVStream(
        			this.camIndex).getBytes();
        	writeCommand(this.sessionHandle, 2, ioctrlData2,
                    ioctrlData2.length, 4);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if(isAllOff) {
            	writeCommand(this.sessionHandle, 4, ioctrlData2,
                        ioctrlData2.length, 4);
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        if(camIndex2>=0) {
        	this.camIndex=camIndex2;
            byte[] ioctrlData = new Ex_IOCTRLAVStream(camIndex2)
                    .getBytes();
            writeCommand(this.sessionHandle, 1, ioctrlData,
                    ioctrlData.length, 4);
            if(isAllOff) {
            	try {
                	Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                writeCommand(this.sessionHandle, 3, ioctrlData,
                        ioctrlData.length, 4);
            }
        }
    }

    /**
     * Adds a user only when no entry has the same mobile; an existing entry keeps its old access
     * level.
     */
    public void addAuthUser(String mobile, int accessLevel) {
        boolean b = false;
        for (AuthUser authUser: this.authUsers) {
            if (authUser.mobile.equals(mobile)) {
                b = true;
                break;
            }
        }
        if (!b) {
            AuthUser user = new AuthUser(mobile, accessLevel);
            this.authUsers.add(user);
        }
    }

    /**
     * Builds a 6-byte payload for command 4401: the hex userId as bytes in reversed order, then
     * the first two bytes of param2 and the first two of param3. For userId "0A1B" the payload
     * starts 0x1B, 0x0A. Both arrays need at least two bytes, and userId must follow the rules of
     * hexToBytes.
     */
    public void sendCredentials(String userId, byte[] param2, byte[] param3) {
    	ByteArrayBuffer authInfo = new ByteArrayBuffer(6);
        byte[] buf = this.hexToBytes(userId);
        authInfo.append(buf, 0, buf.length);
        authInfo.append(param2, 0, 2);
        authInfo.append(param3, 0, 2);
        sendCommand(4401, authInfo.toByteArray(), authInfo.toByteArray().length);
    }

    /**
     * Drops each frame's schedules list and sets that field to null, then empties the list itself.
     */
    public void clearItems(List<CommandFrame> items) {
        if (!items.isEmpty()) {
            for (CommandFrame cameraInfo : items) {
                if (cameraInfo.schedules != null) {
                    for (AuthInfo schedule : cameraInfo.schedules) {
                    }
                    cameraInfo.schedules.clear();
                    cameraInfo.schedules = null;
                }
            }
            items.clear();
        }
    }

    /**
     * Ignores null and duplicate listeners; listeners are notified in the order they were added.
     */
    public void addFrameListener(ImageLoadCallback listener) {
        synchronized (this.frameListeners) {
            if (listener != null
                    && !this.frameListeners.contains(listener)) {
                this.frameListeners.addLast(listener);
            }
        }
    }

    /**
     * Any existing copy is removed before the listener is appended, so adding a listener again
     * moves it to the end of the notification order.
     */
    public void addIOCtrlListener(ResponseListener listener) {
        synchronized (this.ioCtrlListeners) {
            if (listener != null && !this.ioCtrlListeners.isEmpty()) {
                for (int i = 0; i < this.ioCtrlListeners.size(); i++) {
                    if (this.ioCtrlListeners.get(i) == listener) {
                        this.ioCtrlListeners.remove(i);
                    }
                }
            }
            if (listener != null
                    && !this.ioCtrlListeners.contains(listener)) {
                this.ioCtrlListeners.addLast(listener);
            }
        }
    }

    /**
     * Sends command 2 for the current camIndex and, with isAllOff, command 4 as well, each
     * followed by 10 ms. Unlike stopAV, it leaves camIndex and the local threads as they are.
     */
    public void stopVideoStream(boolean isAllOff) {
    	if (this.sessionHandle < 0
                || this.authenticated == false || this.camIndex < 0) {
            return;
        }
    	byte[] ioctrlData2 = new Ex_IOCTRLAVStream(
    			this.camIndex).getBytes();
    	writeCommand(this.sessionHandle, 2, ioctrlData2,
                ioctrlData2.length, 4);
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if(isAllOff) {
        	writeCommand(this.sessionHandle, 4, ioctrlData2,
                    ioctrlData2.length, 4);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    // Scrambles the payload with a rolling xor key and AES-encrypts the 16-byte header.
    void encryptPacket(byte[] data, int data_length) {
        // A packet is a 4-byte stream head, a 16-byte frame or control head, then the payload from
        // byte 20. Anything shorter than 20 bytes is sent untouched.
        if (data_length < 20) {
            return; // invalid data
        }
        AVStreamIOHead stIOHead = new AVStreamIOHead();
        stIOHead.setData(data);
        // The stream type picks the rolling key: avXorKey for type 3 frames and ioctrlXorKey for
        // type 4 control packets. Other types get no xor, only the head encryption below. A data
        // size of zero skips the xor and leaves the key unchanged.
        switch (stIOHead.getStreamIOType()) {
        case 3: {
            AVFrameHead stFrameHead = new AVFrameHead();
            stFrameHead.setData(data, 4);
            if (stFrameHead.getDataSize() > 0) {
                // Byte 8 lies inside the 16-byte head that is encrypted below, so the key travels
                // with the packet. Because the next key depends on byte 0, the key changes from
                // packet to packet.
                data[8] = this.avXorKey;
                this.avXorKey = (byte) (data[0] ^ (data[8] & 0xff));
                for (int j = 20; j < 20 + stFrameHead.getDataSize(); j++) {
                	data[j] ^= (data[8] & 0xff);
                }
            }
            break;
        }
        case 4: {
            AVIOCtrlHead ioctrlHead = new AVIOCtrlHead();
            ioctrlHead.setData(data, 4);
            if (ioctrlHead.getDataSize() > 0) {
                data[8] = this.ioctrlXorKey;
                this.ioctrlXorKey = (byte) (data[0] ^ (data[8] & 0xff));
                for (int j = 20; j < 20 + ioctrlHead.getDataSize(); j++) {
                    data[j] ^= (data[8] & 0xff);
                }
            }
            break;
        }
        default:
            break;
        }

		// Only bytes 4 to 19 are AES-128 encrypted, using the first 16 key bytes, while the 4-byte
		// stream head stays plain. If encryption fails, the head is sent unencrypted.
		byte[] dataIn = new byte[32];
		byte[] dataOut2 = new byte[16];

		Arrays.fill(dataIn, (byte) 0);
		System.arraycopy(data, 4, dataOut2, 0, 16);

		if (AESCodec.AES_Encrypt(128, dataOut2, 16, aesKey, 16, dataIn) > 0) {
	    	System.arraycopy(dataIn, 0, data, 4, 16);
		}
    }

    /**
     * Opens one streaming AudioTrack, which stays open until closeAudio. Channel 1 means stereo
     * and any other value mono; sampleFormat 1 means 16-bit PCM and any other value 8-bit. Returns
     * false when audio is already open, the buffer size query fails or the track cannot be built.
     * AudioPlayThread passes 8000, 0, 1, which means 8 kHz mono 16-bit.
     */
    public synchronized boolean openAudio(int sampleRate, int channel,
            int sampleFormat) {
    	if (false == audioOpened) {
            int channelConf = (channel == 0x1 ? AudioFormat.CHANNEL_OUT_STEREO
                            : AudioFormat.CHANNEL_OUT_MONO);

            int iEncoding = ( sampleFormat == 0x1 ? AudioFormat.ENCODING_PCM_16BIT
                        : AudioFormat.ENCODING_PCM_8BIT);

            int nOutLength = AudioTrack.getMinBufferSize(sampleRate,
                        channelConf, iEncoding);
            if(nOutLength == AudioTrack.ERROR_BAD_VALUE || nOutLength == AudioTrack.ERROR)
            	return false;

            try {
                audioTrack = new AudioTrack(
				        AudioManager.STREAM_MUSIC,
				        sampleRate,
				        channelConf,
				        iEncoding,
				        nOutLength, AudioTrack.MODE_STREAM);

                // Opening also sets the device's music stream to its maximum volume.
                AudioManager audioManager = (AudioManager) wiflyhome.getAppContext().getSystemService(Context.AUDIO_SERVICE);
				int maxVolume = audioManager
						.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
						maxVolume, AudioManager.FLAG_PLAY_SOUND);
            }catch(IllegalArgumentException ex) {
            	ex.printStackTrace();
            	return false;
            }
            audioTrack.play();
            audioOpened = true;
            return true;
        }
        return false;
    }

    // Parses a hex string into bytes in reversed order.
    public byte[] hexToBytes(String hexString) {
        // Only uppercase 0-9 and A-F map to values, and the length must be even because each step
        // reads two characters. For "12AB", n = 0 stores 0x12 in bts[1] and n = 2 stores 0xAB in
        // bts[0], which gives {0xAB, 0x12}.
        byte[] bts = new byte[hexString.length() / 2];
        int l = hexString.length();
        for (int n = 0; n < l; n += 2) {
            int highNibble = "0123456789ABCDEF".indexOf(hexString.charAt(n));
            int lowNibble = "0123456789ABCDEF".indexOf(hexString.charAt(n + 1));
            bts[l / 2 - 1 - n / 2] = (byte) (highNibble << 4 | lowNibble);
        }
        return bts;
    }

    /**
     * Reverses encryptPacket on a received body, which starts at the 16-byte head because the
     * 4-byte stream head was read separately. Types 2 and 3 (frames) and 4 (control) decrypt the
     * head in place, check that its data size plus 16 equals nRecvSize, and xor bytes 16 onward
     * with the key from the head. Returns 0 on success, -2 for a short body, failed decryption or
     * size mismatch, and -1 for any other type; a head size of 100 passes only if 116 bytes
     * arrived.
     */
    int decodePacket(int codecType, byte[] packet, int nRecvSize) {
        switch (codecType) {
        case 2:
        case 3: {
            if (nRecvSize < 16) {
                return -2;
            }

            byte[] dataOut = new byte[16];
            byte[] dataIn = new byte[32];

    		System.arraycopy(packet, 0, dataOut, 0, 16);

    		if(AESCodec.AES_Decrypt(128, dataOut, 16, aesKey, 16, dataIn)<= 0) {
    			return -2;
    		}
    		// The decrypted head is copied back, so callers read plain head fields from the
    		// packet.
    		System.arraycopy(dataIn, 0, packet, 0, 16);

            AVFrameHead frameHead = new AVFrameHead();
            frameHead.setData(dataIn, 0);

            byte xorKey = frameHead.getXorKey();
            if (frameHead.getDataSize() + 16 != nRecvSize) {
                return -2;
            }
            for (int j = 16; j < nRecvSize; j++) {
            	packet[j] ^= (xorKey & 0xff);
            }
            return 0;
        }
        case 4: {
            if (nRecvSize < 16) {
                return -2;
            }

            byte[] dataOut = new byte[16];
            byte[] dataIn = new byte[32];

    		System.arraycopy(packet, 0, dataOut, 0, 16);

    		if(AESCodec.AES_Decrypt(128, dataOut, 16, aesKey, 16, dataIn)<= 0) {
    			return -2;
    		}
    		System.arraycopy(dataIn, 0, packet, 0, 16);

            AVIOCtrlHead stIOCtrlHead = new AVIOCtrlHead();
            stIOCtrlHead.setData(dataIn, 0);

            byte xorKey = stIOCtrlHead.getXorKey();
            if (stIOCtrlHead.getDataSize() + 16 != nRecvSize) {
                return -2;
            }
            for (int j = 16; j < nRecvSize; j++) {
            	packet[j] ^= xorKey;
            }
            return 0;
        }
        default:
            return -1;
        }
    }

    /**
     * Removes from the tail while the loop index stays below the shrinking size minus n. With five
     * listeners and n = 2 it removes two and leaves three; when n is at or above the size it
     * removes none.
     */
    public void removeLastIOCtrlListeners(int n) {
        synchronized (this.ioCtrlListeners) {
            if (!this.ioCtrlListeners.isEmpty()) {
                for (int i = 0; i < this.ioCtrlListeners.size() - n; i++) {
                    this.ioCtrlListeners.removeLast();
                }
            }
        }
    }

    /**
     * Breaking right after the removal keeps the for-each loop from continuing over the changed
     * list, which would throw ConcurrentModificationException. Only the first match is removed.
     */
    public void removeAuthUser(String mobile) {
        for (AuthUser authUser: this.authUsers) {
            if (authUser.mobile.equals(mobile)) {
            	this.authUsers.remove(authUser);
                break;
            }
        }
    }

    /**
     * Removes by identity, first match only; addFrameListener never stores a duplicate.
     */
    public void removeFrameListener(ImageLoadCallback listener) {
        synchronized (this.frameListeners) {
            if (listener != null
                    && !this.frameListeners.isEmpty()) {
                for (int i = 0; i < this.frameListeners.size(); i++) {
                    if (this.frameListeners.get(i) == listener) {
                    	this.frameListeners.remove(i);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Removes by identity; a null or absent listener changes nothing.
     */
    public void removeIOCtrlListener(ResponseListener listener) {
        synchronized (this.ioCtrlListeners) {
            if (listener != null && !this.ioCtrlListeners.isEmpty()) {
                for (int i = 0; i < this.ioCtrlListeners.size(); i++) {
                    if (this.ioCtrlListeners.get(i) == listener) {
                        this.ioCtrlListeners.remove(i);
                    }
                }
            }
        }
    }

    public boolean isEventEnabled() {
    	return eventEnabled;
    }

    /**
     * Works only in playback mode (playMode 3) and otherwise returns -5000. It sends command 7
     * with the camera index, ioStatus and playbackTime; StartAVThread sends 0 when starting and
     * stopAV sends 3 when stopping.
     */
    public int sendPlayback(int ioStatus) {
        if (this.sessionHandle < 0
                || this.authenticated == false || this.playMode != 3) {
            return -5000;
        }
        byte[] ioctrlData = Ex_IOCTRLPlayRecord.parseConent(
                camIndex, ioStatus, playbackTime);
        return writeCommand(this.sessionHandle, 7,
                ioctrlData, ioctrlData.length, 4);
    }

    /**
     * True as soon as a handle exists, before authentication has finished.
     */
    public boolean isSessionOpen()
	{
		return sessionHandle >= 0;
	}

    /**
     * Stops and flushes the track only while it is playing, then releases it. If stop throws, the
     * method returns with the track unreleased and audioOpened still set.
     */
    public synchronized void closeAudio() {
        if (true == audioOpened) {
            if (audioTrack != null) {
                if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                	try {
                		audioTrack.stop();
                	}catch(IllegalStateException ex) {
                		ex.printStackTrace();
                		return;
                	}
                    audioTrack.flush();
                }
                audioTrack.release();
                audioTrack = null;
            }
            audioOpened = false;
        }
    }

    /**
     * Needs a non-blank uid, and ConnectThread reads its first four characters, so a shorter id
     * fails there. A new ConnectThread starts only when none is running, but reconnectDelay is
     * updated in either case.
     */
    public void startConnect(int delay) {
        if (isBlank(this.uid)) {
            return;
        }
        reconnectDelay = delay;
        if (this.connectThread == null) {
            this.connectThread = new ConnectThread();
            this.connectThread.start();
        }
        // cancel any pending connection timeout
        if (this.timeoutTimer != null) {
            this.timeoutTimer.cancel();
            this.timeoutTimer.purge();
            this.timeoutTimer = null;
        }
        if (this.timeoutTask != null) {
            this.timeoutTask.cancel();
            this.timeoutTask = null;
        }
    }

    /**
     * Drops the session locally. It stops the threads and forgets the handle without calling
     * WiFly_Close or sending stream-stop commands, then clears the device lists, counters, ready
     * flags, scenes, zones, rooms and maps. Does nothing without a session.
     */
    public void resetSession() {
        if (this.sessionHandle < 0) {
            return;
        }
        // stopThreads joins IOCtrlRecvThread, whose read blocks with no timeout, so that join
        // returns only after the read does.
        stopThreads();
        this.sessionHandle = -1;
        clearItems(this.lampItems);
        alarmCount = 0;
        clearItems(this.colorLampItems);
        zoneCount = 0;
        clearItems(this.curtainItems);
        sceneCount = 0;

        clearItems(this.rollGateItems);
        clearItems(this.airConditionerItems);
        clearItems(this.dimmerItems);
        clearItems(this.televisionItems);
        clearItems(this.controlPanelItems);
        clearItems(this.dvdItems);
        clearItems(this.windowItems);
        ruleCount = 0;
        clearItems(this.switchItems);
        linkCount = 0;
        clearItems(this.foldingDoorItems);
        timerCount = 0;
        clearItems(this.outletItems);
        keyCount = 0;
        clearItems(this.voiceControlItems);
        groupCount = 0;
        clearItems(this.valveItems);
        deviceCount = 0;
        clearItems(this.feederItems);

        // scenes
        for (Scene scene : this.scenes) {
        }
        this.scenes.clear();
        // alarm zones
        for (DeviceSettings alarmZone : this.alarmZones) {
        }
        this.alarmZones.clear();

        sceneReady = false;
        zoneReady=false;
        alarmReady=false;

        linkReady=false;
        timerReady=false;
        ruleReady=false;

        // health zones
        for (DeviceSettings healthZone : this.healthZones) {
        }
        this.healthZones.clear();
        clearItems(this.setTopBoxItems);
        clearItems(this.fanItems);
        clearItems(this.iptvItems);
        clearItems(this.dehumidifierItems);
        clearItems(this.stereoItems);
        clearItems(this.projectorItems);
        clearItems(this.robotVacuumItems);
        clearItems(this.autoBedItems);
        clearItems(this.blindItems);
        clearItems(this.wirelessChargerItems);
        clearItems(this.ventItems);
        clearItems(this.bedItems);
        clearItems(this.irLightItems);
        clearItems(this.irRelayItems);
        for (Room room : this.rooms) {
        }
        this.rooms.clear();
        statusMap.clear();
        valueMap.clear();
        extraMap.clear();
        stateMap.clear();
        configMap.clear();
    }

    /**
     * Full teardown. running goes false first so the thread loops see the stop. The current
     * camera's streams are stopped with commands 4 and 2, and after 10 ms for those writes the
     * handle is closed with WiFly_Close, which also ends the blocking control read. It then
     * cancels the timeout timer, clears the same state as resetSession and joins the threads.
     * Returns the close result, or -5000 without a session.
     */
    public int closeSession() {
        this.running = false;
        int rt = -5000;
        if (this.sessionHandle >= 0) {
            byte[] ioctrlData2 = new Ex_IOCTRLAVStream(this.camIndex).getBytes();
            writeCommand(this.sessionHandle, 4, ioctrlData2, ioctrlData2.length, 4);
            writeCommand(this.sessionHandle, 2, ioctrlData2, ioctrlData2.length, 4);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            rt = PPPP_APIs.WiFly_Close(this.sessionHandle);
            this.sessionHandle = -1;
        }
        if (this.timeoutTimer != null) {
            this.timeoutTimer.cancel();
            this.timeoutTimer.purge();
            this.timeoutTimer = null;
        }
        if (this.timeoutTask != null) {
            this.timeoutTask.cancel();
            this.timeoutTask = null;
        }
        clearItems(this.lampItems);
        alarmCount = 0;
        clearItems(this.colorLampItems);
        zoneCount = 0;
        clearItems(this.curtainItems);
        sceneCount = 0;

        clearItems(this.rollGateItems);
        clearItems(this.airConditionerItems);
        clearItems(this.dimmerItems);
        clearItems(this.televisionItems);
        clearItems(this.controlPanelItems);
        clearItems(this.dvdItems);
        clearItems(this.windowItems);
        ruleCount = 0;
        clearItems(this.switchItems);
        linkCount = 0;
        clearItems(this.foldingDoorItems);
        timerCount = 0;
        clearItems(this.outletItems);
        keyCount = 0;
        clearItems(this.voiceControlItems);
        groupCount = 0;
        clearItems(this.valveItems);
        deviceCount = 0;
        clearItems(this.feederItems);

        // scenes
        for (Scene scene : this.scenes) {
        }
        this.scenes.clear();
        // alarm zones
        for (DeviceSettings alarmZone : this.alarmZones) {
        }
        this.alarmZones.clear();

        sceneReady = false;
        zoneReady=false;
        alarmReady=false;

        linkReady=false;
        timerReady=false;
        ruleReady=false;

        // health zones
        for (DeviceSettings healthZone : this.healthZones) {
        }
        this.healthZones.clear();
        clearItems(this.setTopBoxItems);
        clearItems(this.fanItems);
        clearItems(this.iptvItems);
        clearItems(this.dehumidifierItems);
        clearItems(this.stereoItems);
        clearItems(this.projectorItems);
        clearItems(this.robotVacuumItems);
        clearItems(this.autoBedItems);
        clearItems(this.blindItems);
        clearItems(this.wirelessChargerItems);
        clearItems(this.ventItems);
        clearItems(this.bedItems);
        clearItems(this.irLightItems);
        clearItems(this.irRelayItems);
        for (Room room : this.rooms) {
        }
        this.rooms.clear();
        statusMap.clear();
        valueMap.clear();
        extraMap.clear();
        stateMap.clear();
        configMap.clear();

        // The threads are joined last, after the handle is closed, so their reads have a closed
        // session to return from.
        stopThreads();

        return rt;
    }

    /**
     * Stops live or playback streaming but keeps the session. The audio and AV-receive flags are
     * cleared first so those loops stop consuming while the stop command goes out: sendPlayback(3)
     * in playback mode, otherwise commands 2 and 4 for camIndex, 4 ms apart. It then joins the
     * start and stream threads and stops any recording. Returns the command 4 write result, or
     * -5000.
     */
    public int stopAV() {
    	Log.v("stopAV", "stopAV");
    	int rt = -5000;
        if (this.sessionHandle < 0) {
            return rt;
        }

        if (this.audioPlayThread != null) {
            this.audioPlayThread.playing = (false);
        }
        if (this.avReceiveThread != null) {
            this.avReceiveThread.receiving = (false);
        }
        if (this.playMode == 3) {
            sendPlayback(3);
        } else {
        	byte[] ioctrlData2 = new Ex_IOCTRLAVStream(this.camIndex).getBytes();
            writeCommand(this.sessionHandle, 2, ioctrlData2, ioctrlData2.length, 4);
            try {
                Thread.sleep(4);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            rt = writeCommand(this.sessionHandle, 4, ioctrlData2, ioctrlData2.length, 4);
        }
        // Stop threads
        if (this.startThread != null) {
            this.startThread.stopThread();
            this.startThread = null;
        }
        if (this.avReceiveThread != null) {
            this.avReceiveThread.stopThread();
            this.avReceiveThread = null;
        }
        if (this.videoPlayThread != null) {
            this.videoPlayThread.stopThread();
            this.videoPlayThread = null;
        }
        if (this.audioPlayThread != null) {
            this.audioPlayThread.stopThread();
            this.audioPlayThread = null;
        }
        stopRecording();

        return rt;
    }

    /**
     * Starts the audio thread if none is running and requests audio with command 3 for camIndex.
     * Returns -5000 without a session or while audioEnabled is false.
     */
    public int startAudio() {
        if (this.sessionHandle >= 0 && this.audioEnabled == true) {
        	Log.v("audioStart", "audioStart");
            if (this.audioPlayThread == null) {
                this.audioPlayThread = new AudioPlayThread();
                this.audioPlayThread.start();
            }
            byte[] ioctrlData = new Ex_IOCTRLAVStream(this.camIndex).getBytes();
            return writeCommand(this.sessionHandle, 3, ioctrlData, ioctrlData.length, 4);
        }
        return -5000;
    }

    /**
     * Command 4 goes out before the audio thread is joined and its remaining queue popped.
     */
    public int stopAudio() {
        Log.v("audioStop", "audioStop");
        if (this.sessionHandle < 0) {
            return -5000;
        }
    	byte[] ioctrlData2 = new Ex_IOCTRLAVStream(this.camIndex).getBytes();
    	int rt = writeCommand(this.sessionHandle, 4, ioctrlData2, ioctrlData2.length, 4);

        // Stop threads
        if (this.audioPlayThread != null) {
            this.audioPlayThread.stopThread();
            this.audioPlayThread = null;
        }
        return rt;
    }

    /**
     * Sends command 19 first and starts IntercomThread only if that write returns 0 or more.
     * Returns -5000 when there is no session, audio is disabled or an intercom thread already
     * exists.
     */
    public int startIntercom() {
    	int rt = -5000;
        if (this.sessionHandle >= 0 && true == this.audioEnabled && this.intercomThread == null) {
        	byte[] ioctrlData = new Ex_IOCTRLAVStream(this.camIndex).getBytes();
            rt = writeCommand(this.sessionHandle, 19, ioctrlData, ioctrlData.length, 4);
            if(rt >= 0) {
            	this.intercomThread = new IntercomThread();
                this.intercomThread.start();
            }
        }
        return rt;
    }

    /**
     * Sends command 20, then stops the thread. stopThread waits 800 ms before clearing
     * intercomActive, so capture and sending continue during that time.
     */
    public int stopIntercom() {
        if (this.sessionHandle < 0) {
            return -5000;
        }
        byte[] ioctrlData2 = new Ex_IOCTRLAVStream(this.camIndex).getBytes();
    	int rt = writeCommand(this.sessionHandle, 20, ioctrlData2, ioctrlData2.length, 4);

    	if (this.intercomThread != null) {
            this.intercomThread.stopThread();
            this.intercomThread = null;
        }
        return rt;
    }

    /**
     * Commands 41 and 42 carry the camera index; both need a session and audioEnabled, and
     * otherwise return -5000.
     */
    public int enableSound() {
    	if (this.sessionHandle >= 0 && true == this.audioEnabled) {
    		byte[] ioctrlData = new Ex_IOCTRLAVStream(this.camIndex).getBytes();
    	    return writeCommand(this.sessionHandle, 41, ioctrlData, ioctrlData.length, 4);
    	}
    	return -5000;
    }

    public int disableSound() {
    	if (this.sessionHandle >= 0 && true == this.audioEnabled) {
			byte[] ioctrlData = new Ex_IOCTRLAVStream(this.camIndex).getBytes();
		    return writeCommand(this.sessionHandle, 42, ioctrlData, ioctrlData.length, 4);
		}
    	return -5000;
    }

    /**
     * Clearing the flag, calling AVI_close and taking the thread all happen under recordLock,
     * which RecordThread also holds while writing, so the file is never closed in the middle of a
     * write. stopThread is called outside the lock because it joins the thread, and that thread
     * may be waiting for the same lock.
     */
    public void stopRecording() {
        if (false == isRecording) {
            return;
        }
        RecordThread thread = null;
        synchronized (recordLock) {
            isRecording = false;
            AviRecord.AVI_close();
            thread = recordThread;
            recordThread = null;
        }
        if (thread != null) {
            thread.stopThread();
        }
        // Leftover frames are dropped, so a later recording starts from new data.
        this.recordBuffer.clear();
    }

    public void clearAuthUsers() {
        if (!this.authUsers.isEmpty()) {
            for (AuthUser authUserItem : this.authUsers) {
            }
            this.authUsers.clear();
        }
    }

    // Builds a 20-byte header plus payload; channels other than 1 are encrypted.
    private int writeCommand(int handle, int cmd,
            byte[] encryptedData, int dataLen, int channel) {
        // A negative size or command gives -5000. Channel 1 is the handshake channel handleAuth
        // uses before authentication and goes out unencrypted; any other channel needs
        // authenticated and otherwise gets -5001.
        if (dataLen < 0 || cmd < 0) {
            return -5000;
        }

        if(channel != 1 && !authenticated)
        	return -5001;

        // Layout: bytes 0 to 3 hold dataLen + 16 with byte 3 replaced by the channel, bytes 4 and
        // 5 hold the command low byte first, bytes 6 and 7 hold the payload size, bytes 8 to 19
        // are zero, and the payload follows. Command 299 with no payload gives a 20-byte packet
        // with 0x2B and 0x01 in bytes 4 and 5.
        int ret = dataLen + 20;

        byte[] data = new byte[ret];
        Arrays.fill(data, (byte) 0);
        System.arraycopy(ByteUtils.intToBytes(
                dataLen + 16), 0, data, 0, 4);
        data[0+3] = (byte) channel;
        data[0+4] = (byte) cmd;
        data[0+5] = (byte) (cmd >>> 8);
        // Without a payload the size bytes stay zero; the callers here pass null only with dataLen
        // 0.
        if(encryptedData != null) {
        	data[0+6] = (byte) dataLen;
        	data[0+7] = (byte) (dataLen >>> 8);
        	System.arraycopy(encryptedData, 0, data, 4 + 16, dataLen);
        }
        if(channel != 1)
        	encryptPacket(data, data.length);
        // Control packets go out on library channel 2, the channel IOCtrlRecvThread reads.
        return PPPP_APIs.WiFly_Write(handle, (byte) 2,
                data, data.length);
    }

    /**
     * Builds an outgoing intercom audio frame. Byte 3 is stream type 3. Bytes 4 and 5 hold 0xFF
     * and 0x04, the same 0x4FF value AudioPlayThread accepts as its codec when read low byte
     * first. Byte 7 is the audio channel and bytes 12 to 15 the payload size. The frame is always
     * encrypted and written on library channel 0; null data returns -1.
     */
    private int writeDataPacket(int handle,
            byte[] encryptedData, int dataLen, byte avChannel) {
        if (encryptedData != null) {
        	int ret = dataLen + 20;
	        byte[] data = new byte[ret];
            Arrays.fill(data, (byte) 0);
            System.arraycopy(ByteUtils.intToBytes(
                    dataLen + 16), 0, data, 0, 4);
            data[0+3]=3;
            data[0+4]=(byte)0xff;
            data[0+5]=4;
            data[0+7]=avChannel;
            System.arraycopy(ByteUtils.intToBytes(dataLen), 0, data, 4 + 8, 4);
            System.arraycopy(encryptedData, 0, data, 4 + 16, dataLen);
            encryptPacket(data, data.length);
            return PPPP_APIs.WiFly_Write(handle, (byte) 0, data, data.length);
        }
        return -1;
    }

	/**
	 * Calls each listener in order on the calling thread while holding the list lock, so a
	 * listener that blocks holds up the rest and the thread that called. Type 101 carries a 4-byte
	 * connection state.
	 */
	private void notifyIOCtrlListeners(int ioctrlId, byte[] data) {
        synchronized (ioCtrlListeners) {
            for (int i = 0; i < this.ioCtrlListeners.size(); i++) {
                ResponseListener listener = ioCtrlListeners.get(i);

                listener.onResponse(ioctrlId, this, data);
            }
        }
    }

    /**
     * VideoPlayThread passes the same Bitmap each time and overwrites it with the next frame, so a
     * listener that keeps it will see later pictures.
     */
    private void notifyFrame(Bitmap frame) {
        synchronized (frameListeners) {
            for (int i = 0; i < this.frameListeners.size(); i++) {
                ImageLoadCallback listener = this.frameListeners.get(i);
                listener.onBitmapReady(frame);
            }
        }
    }

    /**
     * Sends a status and two values to the frame listeners' onImageResult: 21xx connection states
     * with the handle, a read result or 0; 0x10000 with the online number and sessionMode; 0x10001
     * with width and height; and 0x10002 with 0 and a camera index.
     */
    private void notifyStatus(int status, int p1, int p2) {
        synchronized (this.frameListeners) {
            for (int i = 0; i < this.frameListeners.size(); i++) {
                ImageLoadCallback listener = this.frameListeners.get(i);
                listener.onImageResult(status, this, p1, p2);
            }
        }
    }

    /**
     * Writes queued video frames into the open AVI file at a fixed pace. It starts after
     * startRecording opens the file and ends when running or isRecording is cleared.
     */
    class RecordThread extends Thread {

        /**
         * The lowest frame rate used; a lower requested rate is raised to 10.
         */
        private float minFrameRate = 10.0f;
        private float frameRate = 0.0f;

        public RecordThread(float frameRate) {
            super();
            this.frameRate = frameRate;
        }

        /**
         * Sleeps 800 ms, clears isRecording and joins the thread, so the caller blocks for at
         * least 800 ms.
         */
        public void stopThread() {
            try {
                Thread.sleep(800);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            isRecording = false;
            System.out.println("---ThreadRecord stopThread 1");
            try {
                if (true == this.isAlive()) {
                    try {
                        this.join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } catch (NullPointerException npe) {
            }
            System.out.println("===ThreadRecord stopThread 2");
        }

        @Override
        public void run() {
            AVFrameHead frameHead = new AVFrameHead();
            // The frame time is 1000 / rate ms: a requested 5 fps is raised to 10 and gives 100
            // ms, and 25 fps gives 40 ms.
            if (this.frameRate < minFrameRate) {
                this.frameRate = minFrameRate;
            }
            long frameTime = (long) (1000f / frameRate);
            recordBuffer.clear();
            isRecording = true;
            System.out.println("---ThreadRecord going...");
            // Writing starts only once 25 frames are queued. After each write idx is 1, so one
            // queued frame is enough; when the queue runs dry, idx goes back to 25 and writing
            // waits for 25 frames again.
            int idx = 25;
            boolean firstFlag = true;
            while (running == true && true == isRecording) {
                if (recordBuffer.getCount() < idx) {
                    if (idx == 1) {
                        idx = 25;
                    }
                    try {
                        Thread.sleep(4);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }
                // This is the same static lock that stopRecording takes around AVI_close.
                synchronized (recordLock) {
                    byte[] data = recordBuffer.pop();
                    if (firstFlag == true) {
                        // skip until the first key frame
                        while (true) {
                            // Frames before the first one with flag 0 are popped and dropped. If
                            // the queue empties first, nothing is written this round and the
                            // search resumes on the next pass.
                            frameHead.setData(data, 0);
                            if (frameHead.getFlag() == 0) {
                                firstFlag = false;
                                break;
                            }
                            if (recordBuffer.isEmpty()) {
                                data = null;
                                break;
                            }
                            data = recordBuffer.pop();
                            if (false == running || false == isRecording) {
                                break;
                            }
                        }
                    }
                    if (data != null && isRecording) {
                        // The 16-byte frame head is stripped in place, so AVI_write gets only the
                        // payload.
                        int nVideoSize = data.length - 16;
                        System.arraycopy(data, 16, data, 0, nVideoSize);
                        AviRecord.AVI_write(data, nVideoSize);
                    }
                }
                try {
                    // Sleeping one frame time after each write sets the output pace, whatever the
                    // frame timestamps say.
                    Thread.sleep(frameTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                idx = 1;
            }
            System.out.println("===ThreadRecord exit.");
        }

    }

    /**
     * Captures microphone audio, encodes it with G.711 and sends each block through
     * writeDataPacket until intercomActive or running is cleared.
     */
    class IntercomThread extends Thread {

        int minBufferSize = 0;
        int nReadBytes = 0;
        int nOutSize = 0;
        int nSize = 0;
        /**
         * 320 16-bit samples are 40 ms at 8 kHz mono. encodeData gets 640 bytes because nSize is
         * still 0 when the array is sized.
         */
        short[] rawData = new short[320];
        byte[] encodeData = new byte[ (nSize + 640)];
        /**
         * Passed as the audio channel byte of each outgoing frame.
         */
        byte cnPayload = 2;
        int n64Index = 0;

        /**
         * Sleeps 800 ms, clears intercomActive and joins the thread.
         */
        public void stopThread() {
            try {
                Thread.sleep(800);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            intercomActive = false;
            try {
                if (true == this.isAlive()) {
                    try {
                        this.join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } catch (NullPointerException npe) {
            }
            System.out.println("===ThreadIntercom stopThread");
        }

        @Override
        public void run() {
            int frequency = 8000;
            int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;

            AudioRecord recorder = null;

            minBufferSize = AudioRecord.getMinBufferSize(frequency,
                    AudioFormat.CHANNEL_IN_MONO, audioEncoding);

            // The recorder is created only while running is true; if running is already false, the
            // loop below does not run, so the null recorder is never read.
            if (true == running) {
                recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
                        frequency, AudioFormat.CHANNEL_IN_MONO,
                        audioEncoding, minBufferSize);
                recorder.startRecording();
            }

            intercomActive = true;
            int count = 0;
            while (true == running && true == intercomActive) {
                // read returns a count of samples, not bytes; zero or an error makes the loop wait
                // 20 ms and try again.
                nReadBytes = recorder.read(rawData, 0, rawData.length);
                if (nReadBytes <= 0) {
                    if (false == intercomActive) {
                        break;
                    }
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }
                // Doubling turns samples into bytes for g711_encode, so a full read of 320 samples
                // passes 640 bytes.
                nReadBytes *= 2;
                nOutSize = G711.g711_encode(rawData,
                        encodeData, nReadBytes);
                ++count;
                if ((count % 100) == 0) {
                    System.out.println(" recorder.read(..) ReadBytes="
                            + nReadBytes + ", OutBytes=" + nOutSize);
                }
                // Uses sessionHandle as it is at this moment, and the write result is ignored.
                writeDataPacket(sessionHandle, encodeData,
                        nOutSize, cnPayload);
                if (false == intercomActive) {
                    break;
                }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Stops and releases the microphone whichever way the loop ended.
            if (recorder != null) {
                recorder.stop();
                recorder.release();
            }
            System.out.println("===ThreadIntercom exit.");
        }

    }

    /**
     * Plays queued audio packets through the AudioTrack and writes silence while the queue
     * refills.
     */
    class AudioPlayThread extends Thread {

        /**
         * pcmBuffer2 is 640 zero bytes: 320 silent 16-bit samples, or 40 ms at 8 kHz mono.
         */
        byte[] pcmBuffer = new byte[25 * 128];
        byte[] pcmBuffer2 = new byte[10 * 64];
        AVFrameHead frameHead = new AVFrameHead();
        boolean playing = true;
        long firstTime = 0;
        long lastTime = 0;
        long baseTime = 0;
        int nIndex = 0;

        /**
         * Only codec 0x4FF packets are decoded, with G.711, into up to 1280 samples, and the track
         * gets nSize / 2 of them. The base times are updated but never delay playback.
         */
        private void playAudioFrame(int sessionId, int codecId, long localTime,
                byte[] data, int len) {
            short[] outBuffer = new short[640 * 2];
            if (codecId == 0x4FF) {
                int nSize = G711.g711_decode(data, outBuffer, len);
                lastTime = System.currentTimeMillis();
                if (baseTime == 0 || firstTime == 0) {
                    baseTime = localTime;
                    firstTime = lastTime;
                }
                if (lastTime < firstTime || localTime < baseTime) {
                    baseTime = localTime;
                    firstTime = lastTime;
                }
                // nIndex counts frames 1 to 999 into the track; the 1000th frame resets the
                // counter and is not written.
                nIndex++;
                if (nIndex >= 1000) {
                    nIndex = 0;
                } else {
                    audioTrack.write(outBuffer, 0, nSize / 2);
                }
            }
        }

        /**
         * Joins the thread, then pops whatever is left in audioBuffer.
         */
        public void stopThread() {
            playing = false;
            try {
                if (true == this.isAlive()) {
                    try {
                        this.join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } catch (NullPointerException npe) {
            }
            while (!audioBuffer.isEmpty()) {
                audioBuffer.pop();
            }
        }

        @Override
        public void run() {
            audioBuffer.clear();
            System.out.println("----ThreadPlayAudio going...");
            // Playback begins once 25 packets are queued. After that count is 1, so each packet
            // plays as it arrives, and an empty queue resets the threshold to 25. During each 4 ms
            // wait, 640 zero bytes go to a playing track so its buffer keeps receiving data.
            int count = 25;
            boolean needOpen = true;
            while (running == true && true == playing) {
                if (audioBuffer.getCount() < count) {
                    if (count == 1) {
                        count = 25;
                    }
                    try {
                        Thread.sleep(4);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    // feed silence while waiting for data
                    Arrays.fill(pcmBuffer2, (byte) 0);
                    if (audioTrack != null && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                        audioTrack.write(pcmBuffer2, 0, pcmBuffer2.length);
                    }
                    continue;
                }
                byte[] readBuffer = audioBuffer.pop();
                if (readBuffer != null) {
                    // The first packet reopens the track. closeAudio clears the static audioOpened
                    // flag so that openAudio can build a new 8 kHz mono 16-bit track.
                    if (needOpen) {
                        closeAudio();
                        boolean opened = openAudio(8000, 0, 1);
                        if (opened) {
                            audioTrack.play();
                        }
                        System.out.println("--initAudioDev(.)="
                                + opened);
                        needOpen = false;
                    }
                    frameHead.setData(readBuffer, 0);

                    // The head fields are read first, then the 16-byte head is stripped in place
                    // before decoding.
                    int nVideoSize = readBuffer.length - 16;
                    System.arraycopy(readBuffer, 16, readBuffer, 0,
                            nVideoSize);
                    long timeStamp = frameHead.getTimeStamp();
                    playAudioFrame(sessionHandle,
                            frameHead.getCodecID(),
                            timeStamp, readBuffer,
                            nVideoSize);
                }
                count = 1;
            }
            // On exit the track is stopped and flushed but not released; a later closeAudio
            // releases it.
            if (audioTrack != null && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                try {
                	audioTrack.stop();
            	}catch(IllegalStateException ex) {
            		ex.printStackTrace();
            		return;
            	}
                audioTrack.flush();
            }
            System.out.println("===ThreadPlayAudio exit.");
        }

    }

    /**
     * Decodes queued H.264 packets into an RGB_565 Bitmap, paces them by their timestamps and
     * passes each picture to the frame listeners.
     */
    class VideoPlayThread extends Thread {

        boolean decoding = false;
        long lastDataTime = 0;
        AVFrameHead frameHead = new AVFrameHead();
        boolean firstFlag = true;
        int[] iH264Opt = new int[4];
        /**
         * 1843200 bytes is 1280 x 720 pixels at 2 bytes each in RGB_565. The first Bitmap is 640 x
         * 480 until the decoder reports a size.
         */
        byte[] decodeBuffer = new byte[1843200];
        int width = 0;
        int height = 0;
        int videoSize = 0;
        Bitmap videoBitmap = Bitmap.createBitmap(640, 480,
                Bitmap.Config.RGB_565);
        ByteBuffer frameBuffer = ByteBuffer.wrap(decodeBuffer);
        long localBaseTime = 0, localTime = 0;
        long teleBaseTime = 0;

        private void decodeVideoFrame(int sessionId, byte[] data, int nDecoderHandle) {
            frameHead.setData(data, 0);
            long curTime = System.currentTimeMillis();
            // On the first packet and then every 3 seconds, status 0x10000 reports the head's
            // online number with sessionMode, and 0x10001 reports the current width and height.
            if ((curTime - lastDataTime) > 3000 || true == firstFlag) {
                lastDataTime = curTime;
                notifyStatus( 0x10000, frameHead.getOnlineNum(),sessionMode);
                notifyStatus( 0x10001, width, height);
            }
            // H.264 only; wait for a key frame first
            if (frameHead.getCodecID() == 3 && nDecoderHandle >= 0
                    && (false == firstFlag || frameHead.getFlag() == 0)) {
                firstFlag = false;
                // Packets are dropped if their codec id is not 3, the decoder handle is negative,
                // or no flag 0 packet has arrived yet. Otherwise the head is stripped and the
                // decoder is called repeatedly, each call using outLen bytes, until inLen reaches
                // 0.
                int inLen = frameHead.getDataSize();
            	System.arraycopy(data, 0 + 16, data, 0, data.length - 16);
                while(inLen > 0) {
	            	int outLen = H264Codec.H264Decode(nDecoderHandle, decodeBuffer, data, inLen,
	                        iH264Opt);
	            	// A decoder error or a cleared running flag drops the rest of this packet.
	            	if (outLen < 0 || !running) {
	            		return;
	            	}
	                // iH264Opt[0] above 0 means a picture is ready, and indexes 2 and 3 hold its
	                // width and height. When the width changes, the same input is decoded again if
	                // a size was already known, and a new Bitmap and byte count are made; 1280 x
	                // 720 gives 1843200 bytes, which exactly fills the buffer.
	                if (iH264Opt[0] > 0) {
	                    if (iH264Opt[2] > 0 && iH264Opt[2] != width) {
	                    	if(width!=0)
	                    		H264Codec.H264Decode(nDecoderHandle, decodeBuffer, data, inLen,
		                            iH264Opt);
	                        width = iH264Opt[2];
	                        height = iH264Opt[3];
	                        videoSize = width * height * 2; // RGB_565 2 byte for
	                                                        // each pixel.
	                        videoBitmap = null;
	                        videoBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
	                        notifyStatus(0x10001, width, height);
	                    }
	                    long timestamp = frameHead.getTimeStamp();
	                    localTime = System.currentTimeMillis();
	                    if (teleBaseTime == 0 || localBaseTime == 0) {
	                        teleBaseTime = timestamp;
	                        localBaseTime = localTime;
	                    }
	                    if (localTime < localBaseTime
	                            || timestamp < teleBaseTime) {
	                        teleBaseTime = timestamp;
	                        localBaseTime = localTime;
	                    }
	                    // The delay is stream time elapsed minus local time elapsed since the
	                    // bases, and it is slept only when it is between 10 and 500 ms. With
	                    // timestamps 1000 then 1200 and 150 ms passing locally, the thread sleeps
	                    // 50 ms. A clock going backwards resets both bases.
	                    long delay = ((timestamp - teleBaseTime) - (localTime - localBaseTime));
	                    if (delay > 10 && delay < 500)
	                        try {
	                            Thread.sleep(delay);
	                        } catch (InterruptedException e) {
	                            e.printStackTrace();
	                        }

	                    // Copies videoSize bytes of decoded pixels into the reused Bitmap before
	                    // notifying the listeners.
	                    frameBuffer = ByteBuffer.wrap(decodeBuffer, 0, videoSize);
	                    videoBitmap.copyPixelsFromBuffer(frameBuffer);
	                    notifyFrame(videoBitmap);
	                }
	                // Input the decoder has not used yet moves to the front for the next call.
	                inLen-=outLen;
	                if(inLen>0)
	                	System.arraycopy(data, outLen, data, 0, inLen);
	            	else
	            		inLen = 0;
	            }
            }
        }

        /**
         * Joins the thread, then empties videoBuffer.
         */
        public void stopThread() {
            decoding = false;
            try {
                if (true == this.isAlive()) {
                    try {
                        this.join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } catch (NullPointerException npe) {
            }
            while (!videoBuffer.isEmpty()) {
                videoBuffer.pop();
            }
        }

        @Override
        public void run() {
            super.run();
            int[] nCodecHandle = new int[1];
            System.out.println("----ThreadPlayVideo going...");
            // The decoder is created once per thread and freed when the loop ends;
            // decodeVideoFrame uses the handle only when it is 0 or more.
            H264Codec.InitCodec((byte) 1, nCodecHandle);
            videoBuffer.clear();
            ((Buffer) frameBuffer).clear();
            decoding = true;
            while (true == running && decoding == true) {
                // While the queue is empty, the thread checks it every 4 ms.
                if (videoBuffer.isEmpty()) {
                    try {
                        Thread.sleep(4);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    continue;
                }
                if (0 == lastDataTime) {
                    lastDataTime = System.currentTimeMillis();
                }
                byte[] data = videoBuffer.pop();
                if (data != null) {
                    decodeVideoFrame(sessionHandle, data, nCodecHandle[0]);
                }
            }
            H264Codec.UninitCodec(nCodecHandle[0]);
            System.out.println("===ThreadPlayVideo exit.");
        }

    }

    /**
     * Reads the control channel: it handles the authentication exchange, decodes replies and
     * passes them on, and reports lost sessions.
     */
    class IOCtrlRecvThread extends Thread {
        /**
         * A single 50 KB buffer holds the 4-byte stream head, and then the body overwrites it.
         */
        byte[] packet = new byte[ 50 * 1024];

        int[] nRecvSize = new int[1];

        int streamType = 0;
        int readResult = 0;
        AVStreamIOHead stHead = new AVStreamIOHead();
        AVIOCtrlHead stIOCtrlHead = new AVIOCtrlHead();

        /**
         * Clearing running also stops this connection's other loops, and the join then waits until
         * the blocking read returns.
         */
        public void stopThread() {
            running = false;

            try {
                if (true == this.isAlive()) {
                    try {
                        this.join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                System.out.println(" ThreadRecvIOCtrl, stopThread()");
            } catch (NullPointerException npe) {
            }
        }

        /**
         * Packs an int state into 4 bytes and sends it to the control listeners as type 101.
         */
        void sendStatus(int status) {
            byte[] myPackage = ByteUtils.intToBytes(status);
			notifyIOCtrlListeners(101, myPackage);
        }

        void handleAuth(int p1, byte[] authData) {
            // Handles plain type 1 packets, which arrive before any session key exists. The auth
            // type picks the step: 1 is the challenge, 3 is success carrying the session key, 4 is
            // failure, and 6 and 8 are refusals with their own states.
            Ex_AuthHead stAuthHead = new Ex_AuthHead();
            stAuthHead.setData(authData);
            int authType = stAuthHead.getAuthType();
            switch (authType) {
            case 1: {
                // challenge: send the token and the nonce encrypted with the access key
        		String tokenValue=AppUtils.getInstallId();
                // Sent on channel 1, so it goes out unencrypted while authenticated is still
                // false.
                writeCommand(sessionHandle, 5, tokenValue.getBytes(), tokenValue.length(), 1);

                // With buildType 0 and a stored cookie, an AuthInfo2 carrying the cookie, auth
                // type 0, authStatus as flags and the mobile number goes out as command 7.
                if (wiflyhome.buildType == 0) {
                    String cookie = AppUtils.getCookie();
                    if(cookie != null) {
                        AuthInfo2 authInfo = new AuthInfo2();
                        authInfo.setUserName(cookie);
                        authInfo.setAuthType((byte) 0);
                        authInfo.setAuthFlags((byte) authStatus);
                        authInfo.setPassword(AppUtils.getMobile());
                        byte[] authBytes = authInfo.toBytes();
                        writeCommand(sessionHandle, 7, authBytes, authBytes.length, 1);
                    }
                }

                byte[] ioData = new byte[32];
                byte[] aesData=accessKey.getBytes();
        		byte[] dataOut = new byte[16 + 4];
        		Arrays.fill(ioData, (byte) 0);

        		// The 16 bytes after the auth head are encrypted with accessKey as the key, and
        		// the 16-byte result goes out as command 2. If encryption fails, nothing is sent.
        		System.arraycopy(authData, 16, dataOut, 0, 16);

            	if (AESCodec.AES_Encrypt(128, dataOut, 16, aesData, aesData.length, ioData) > 0) {
                    writeCommand(sessionHandle, 2, ioData, 16, 1);
            	}
                break;
            }
            case 3: {
                System.out.println("AUTH_TYPE_OK, " + uid);

        		// A reply with fewer than 16 payload bytes, or a failed decryption, leaves
        		// authenticated false. authFinished is set anyway, the commands below then fail
        		// with -5001, and StartAVThread reports 2104.
        		if(stAuthHead.getDataSize()>=16) {
        		    // the session key arrives encrypted with the access key
                	byte[] key=accessKey.getBytes();
            		byte[] dataOut = new byte[16+4];

            		System.arraycopy(authData, 16, dataOut, 0, 16);

            		if(AESCodec.AES_Decrypt(128, dataOut, 16, key, key.length, aesKey) > 0) {
            			authenticated=true;
            			connState = 2110;
                        notifyStatus(2110, sessionHandle, 0);
                        // Only when buildType is 0 and isOnFetWifi is false: authStatus 100 calls
                        // addHost and 101 calls newIdle, and other values do nothing.
                        if(wiflyhome.buildType == 0 && !wiflyhome.isOnFetWifi() ) {
                        	if(authStatus==100) {
                        		signInHelper.addHost("ipcam", pendingUid, username, accessKey, 1);
                        	}else if(authStatus==101) {
                        		signInHelper.newIdle("ipcam", pendingUid);
                        	}
                        }
            		}
        		}
                authFinished = true;
                // The first requests after the handshake: command 17 through setAlarmSwitch, whose
                // type 18 reply fills the flags, then 299, 218 with 8 zero bytes, and 5.
                int rt = setAlarmSwitch(true, (byte) 0x0, (byte) 0x0);
                System.out
                        .println("  sendIOCtrl_on_off(get,.)=" + rt);

                writeCommand(sessionHandle, 299, null, 0,4);

                byte[] ioData = new byte[8];
                Arrays.fill(ioData, (byte) 0);
                writeCommand(sessionHandle, 218, ioData, ioData.length,4);

                writeCommand(sessionHandle, 5, null, 0,4);
                break;
            }
            // Failure clears running, so the read loop ends after this packet and the other
            // threads stop as well.
            case 4: {
                System.out.println("AUTH_TYPE_FAILED, " + uid);
                connState = 2104;
                notifyStatus(2104, sessionHandle, 0);
                authFinished = true;
                running = false;
                break;
            }
            // Types 6 and 8 set states that ConnectThread's failure path, and IOCtrlRecvThread's
            // session-loss handling except for -11, leave in place; running stays set.
            case 6: {
                System.out.println("AUTH_TYPE_FULL, " + uid);
                connState  = 2107;
                notifyStatus(connState , sessionHandle, 0);
                authFinished = true;
                break;
            }
            case 8: {
                System.out.println("AUTH_TYPE_PRI_LIMIT, " + uid);
                connState  = 2108;
                notifyStatus(connState , sessionHandle, 0);
                authFinished = true;
                break;
            }
            default:
                break;
            }
        }

        /**
         * Sends the phone's time as whole seconds since 1970 in the first 4 bytes of an 8-byte
         * command 327. It runs after every type 6 reply, whatever that reply's size.
         */
        void sendTimeSync() {
            byte[] ioSend = new byte[8];
            Arrays.fill(ioSend, (byte) 0);
            Calendar cal = Calendar.getInstance();
            byte[] timeBytes = ByteUtils.intToBytes((int) (cal.getTimeInMillis()/1000));
            System.arraycopy(timeBytes, 0, ioSend, 0, timeBytes.length);
            writeCommand(sessionHandle, 327, ioSend,
                    ioSend.length,4);
        }

        /**
         * Takes a decoded control body: a 16-byte head and the payload from byte 16. Most types
         * copy the payload and pass it on once it reaches a minimum size, quietly dropping shorter
         * ones; some also keep parsed state on this object.
         */
        void handleIOCtrl(int p1, byte[] ioData) {
            AVIOCtrlHead stIOCtrlHead = new AVIOCtrlHead();
            stIOCtrlHead.setData(ioData, 0);
            byte[] ioData2;

            switch (stIOCtrlHead.getIOCtrlType()) {
            case 0:
                // Type 0 carries a camera index in its first 4 payload bytes, reported as status
                // 0x10002.
                if (stIOCtrlHead.getDataSize() >= 4) {
                    int n = ByteUtils.readIntAt(ioData, 16);
                    System.out
                            .println("AUTH_AV_IO_Proto.IOCTRL_TYPE_PUSH_CamIndex, nCamIndex="
                                    + n);
                    notifyStatus(0x10002, 0, n);
                }
                break;

            case 6:
				Log.i("P2PDev","IOCTRL_TYPE_DEVINFO_RESP");
				if (stIOCtrlHead.getDataSize() >= 70) {
					ioData2=new byte[stIOCtrlHead.getDataSize()];
					System.arraycopy(ioData, 16, ioData2, 0, stIOCtrlHead.getDataSize());
					deviceInfo=new DeviceInfo(ioData2, 0);

	    			notifyIOCtrlListeners(stIOCtrlHead.getIOCtrlType(), ioData2);
				}
				sendTimeSync();
				break;

            case 8:
                if (stIOCtrlHead.getDataSize() > 0 && stIOCtrlHead.getDataSize() >= 12) {
                    ioData2 = new byte[stIOCtrlHead.getDataSize()];
                    System.arraycopy(ioData, 16, ioData2, 0,
                            stIOCtrlHead.getDataSize());
                    notifyIOCtrlListeners(stIOCtrlHead.getIOCtrlType(),
                            ioData2);
                }
                break;

            case 11:
                System.out.println(" stIOCtrlHead.getDataSize()=" + stIOCtrlHead.getDataSize());
                if (stIOCtrlHead.getDataSize() > 0 && stIOCtrlHead.getDataSize() >= 12) {
                    ioData2 = new byte[stIOCtrlHead.getDataSize()];
                    System.arraycopy(ioData, 16, ioData2, 0,
                            stIOCtrlHead.getDataSize());
                    notifyIOCtrlListeners(stIOCtrlHead.getIOCtrlType(),
                            ioData2);
                }
                break;

            case 12:
                if (stIOCtrlHead.getDataSize() > 0 && stIOCtrlHead.getDataSize() >= 24) {
                    ioData2 = new byte[stIOCtrlHead.getDataSize()];
                    System.arraycopy(ioData, 16, ioData2, 0,
                            stIOCtrlHead.getDataSize());
                    eventCount++;
                    notifyIOCtrlListeners(stIOCtrlHead.getIOCtrlType(),
                            ioData2);
                }
                break;

            case 18:
            	System.out
                .println(" IOCTRL_TYPE_GET_ON_OFF_VALUE_RESP, stIOCtrlHead.getDataSize()="
                        + stIOCtrlHead.getDataSize());
                if (stIOCtrlHead.getDataSize() > 0 && stIOCtrlHead.getDataSize() >= 8) {
					// Payload bytes 0, 1 and 2 set the three flags; listeners get null, so they
					// read the flags from this object.
					emailEnabled = ioData[16] != 0;
					eventEnabled = ioData[17] != 0;
					motionEnabled = ioData[18] != 0;

					System.out
		            .println(" IOCTRL_TYPE_GET_ON_OFF_VALUE_RESP,email="+emailEnabled+",event="+eventEnabled);
					notifyIOCtrlListeners(stIOCtrlHead.getIOCtrlType(), (byte[])null);
                }
                break;

            case 22:
            case 26:
            case 34:
            case 40:
            case 50:
            case 69:
                if (stIOCtrlHead.getDataSize() >= 8) {
                    ioData2 = new byte[stIOCtrlHead.getDataSize()];
                    System.arraycopy(ioData, 16, ioData2, 0,
                            stIOCtrlHead.getDataSize());
                    notifyIOCtrlListeners(stIOCtrlHead.getIOCtrlType(),
                            ioData2);
                }
                break;

            case 28:
            case 30:
                if (stIOCtrlHead.getDataSize() >= 4) {
                    ioData2 = new byte[stIOCtrlHead.getDataSize()];
                    System.arraycopy(ioData, 16, ioData2, 0,
                            stIOCtrlHead.getDataSize());
                    notifyIOCtrlListeners(stIOCtrlHead.getIOCtrlType(),
                            ioData2);
                }
                break;

            case 46:
                if (stIOCtrlHead.getDataSize() >= 264) {
                    ioData2 = new byte[stIOCtrlHead.getDataSize()];
                    System.arraycopy(ioData, 16, ioData2, 0,
                            stIOCtrlHead.getDataSize());
                    notifyIOCtrlListeners(stIOCtrlHead.getIOCtrlType(),
                            ioData2);
                }
                break;

            case 71:
                if (stIOCtrlHead.getDataSize() > 0 && stIOCtrlHead.getDataSize() >= 12) {
                    ioData2 = new byte[stIOCtrlHead.getDataSize()];
                    System.arraycopy(ioData, 16, ioData2, 0,
                            stIOCtrlHead.getDataSize());
                    notifyIOCtrlListeners(stIOCtrlHead.getIOCtrlType(),
                            ioData2);
                }
                break;

            case 75:
                System.out
                        .println("P2PDev - IOCTRL_TYPE_GET_PPPoE_RESP, stIOCtrlHead.getDataSize()="
                                + stIOCtrlHead.getDataSize());
                if (stIOCtrlHead.getDataSize() >= 80) {
                    ioData2 = new byte[stIOCtrlHead.getDataSize()];
                    System.arraycopy(ioData, 16, ioData2, 0,
                            stIOCtrlHead.getDataSize());
                    pppoe.parse(ioData2, 0);
                    notifyIOCtrlListeners(stIOCtrlHead.getIOCtrlType(),
                            ioData2);
                }
                break;

            // These replies are only logged: payload bytes 0 to 3 and 4 to 7 are printed as the
            // group id and the result.
            case 173:
            case 175:
            	if (stIOCtrlHead.getDataSize() >= 0) {
                    ioData2 = new byte[stIOCtrlHead.getDataSize()];
                    System.arraycopy(ioData, 16, ioData2, 0, stIOCtrlHead.getDataSize());

                    int a = ByteUtils.readIntAt(ioData2, 0);
                    int b = ByteUtils.readIntAt(ioData2, 4);
                    System.out.println("IOCTRL_TYPE_ADD/EDIT_SMART_SUBGROUP_SCENE_RESP, subGroupId="+a+", ret="+b);
                }
            	break;

            case 219:
                if (stIOCtrlHead.getDataSize() >= 52) {
                    ioData2 = new byte[stIOCtrlHead.getDataSize()];
                    System.arraycopy(ioData, 16, ioData2, 0,stIOCtrlHead.getDataSize());
                    // Parsed from the packet at offset 16, which holds the same bytes as the copy;
                    // this reply is not passed to listeners.
                    settingInfo = new SessionInfo(ioData, 16);
                }
                break;

            case 300:
                if (stIOCtrlHead.getDataSize() >= 16) {
                    ioData2 = new byte[stIOCtrlHead.getDataSize()];
                    System.arraycopy(ioData, 16, ioData2, 0,
                            stIOCtrlHead.getDataSize());
                    // The first payload byte is signed, so values of 0x80 and above become
                    // negative.
                    modeValue = ioData2[0];
                    notifyIOCtrlListeners(stIOCtrlHead.getIOCtrlType(),
                            ioData2);
                }
                break;

            default:
                // Any other type with at least 2 payload bytes goes to the listeners under its own
                // type id.
                if (stIOCtrlHead.getDataSize() >= 2) {
                    ioData2 = new byte[stIOCtrlHead.getDataSize()];
                    System.arraycopy(ioData, 16, ioData2, 0,
                            stIOCtrlHead.getDataSize());
                    notifyIOCtrlListeners(stIOCtrlHead.getIOCtrlType(),
                            ioData2);
                } else
                    Log.v("IOCTL", "Data length too small, length="
                            + stIOCtrlHead.getDataSize());
                break;
            }
        }

        @Override
        public void run() {
            super.run();
            System.out.println("----ThreadRecvIOCtrl going...");
            // Each packet takes two reads on library channel 2 with no timeout: 4 bytes of stream
            // head, then the size that head names, both into the same buffer from offset 0.
            // Results -13, -12, -14 and -11 (logged as timeout, remote close, local close and
            // invalid session) end the loop. The first three set 2106 unless 2107 or 2108 is
            // already set, -11 always sets it, and each case sends the state to the listeners as
            // type 101.
            while (true) {
                nRecvSize[0] = 4;
                readResult = PPPP_APIs.WiFly_Read(sessionHandle, (byte) 2,
                        packet, nRecvSize, -1); // block-read

                if (readResult == -13) {
                    if (connState != 2107
                            && connState != 2108) {
                        connState = 2106;
                        notifyStatus(connState, readResult, 0);
                    }
                    System.out
                            .println("ThreadRecvIOCtrl: Session TimeOUT!");
                    sendStatus(connState);
                    break;
                }
                else if (readResult == -12) {
                    if (connState != 2107
                            && connState != 2108) {
                        connState = 2106;
                        notifyStatus(connState, readResult, 0);
                    }
                    System.out
                            .println("ThreadRecvIOCtrl: Session Remote Close!");
					sendStatus(connState);
					break;
                }
                else if (readResult == -14) {
                    if (connState != 2107
                            && connState != 2108) {
                        connState = 2106;
                        notifyStatus(connState, readResult, 0);
                    }
                    System.out
                            .println("ThreadRecvIOCtrl: myself called WiFly_Close!");
                    sendStatus(connState);
                    break;
                }
                else if (readResult == -11) {
                    connState = 2106;
                    notifyStatus(connState, readResult, 0);
                    System.out
                            .println("ThreadRecvAVData: invalid_session! "
                                    + readResult);
                    sendStatus(connState);
                    break;
                }

                if (nRecvSize[0] > 0) {
                    stHead.setData(packet);
                    streamType = stHead.getStreamIOType();
                    nRecvSize[0] = stHead.getDataSize();
                    readResult = PPPP_APIs.WiFly_Read(sessionHandle, (byte) 2,
                            packet, nRecvSize, -1);
                    if (readResult == -13) {
                        if (connState != 2107
                                && connState != 2108) {
                            connState = 2106;
                            notifyStatus(connState, readResult, 0);
                        }
						System.out.println("ThreadRecvIOCtrl: Session TimeOUT!");
						sendStatus(connState);
                        break;
                    }
                    else if (readResult == -12) {
                        if (connState != 2107
                                && connState != 2108) {
                            connState = 2106;
                            notifyStatus(connState, readResult, 0);
                        }
                        System.out
                                .println("ThreadRecvIOCtrl: Session Remote Close!");
						sendStatus(connState);
                        break;
                    }
                    else if (readResult == -14) {
                        if (connState != 2107
                                && connState != 2108) {
                            connState = 2106;
                            notifyStatus(connState, readResult, 0);
                        }
                        System.out
                                .println("ThreadRecvIOCtrl: myself called WiFly_Close!");
                        sendStatus(connState);
                        break;
                    }
                    else if (readResult == -11) {
                        connState = 2106;
                        notifyStatus(connState, readResult, 0);
                        System.out
                                .println("ThreadRecvAVData: invalid_session! "
                                        + readResult);
                        sendStatus(connState);
                        break;
                    }

                    // Bodies over 50 KB are only logged. Type 1 bodies go to handleAuth as read;
                    // other bodies are decrypted by decodePacket and dropped if that fails.
                    if (nRecvSize[0] > 0) {
                        if (nRecvSize[0] > 50 * 1024) {
                            System.out
                                    .println("====ThreadRecvIOCtrl, nRecvSize>1*1024, nCurStreamIOType="
                                            + streamType);
                        } else if (streamType == 1) {
                            handleAuth(sessionHandle, packet);
                        } else {
                        	int n = decodePacket(streamType, packet, nRecvSize[0]);
							if (n < 0) {
								System.out.println("ThreadRecvIOCtrl, n=" + n);
							} else {
								handleIOCtrl(sessionHandle, packet);
							}
                        }
                    }
                }
                // running is checked only after a packet is handled, so a stop takes effect once
                // the current blocking read returns.
                if (true != running) {
                    break;
                }
            }

            // Once the control channel is gone, the stream threads' loops are ended through their
            // own flags.
            try {
                if (audioPlayThread != null)
                    audioPlayThread.playing = (false);
                if (videoPlayThread != null)
                    videoPlayThread.decoding = (false);
                if (avReceiveThread != null)
                    avReceiveThread.receiving = (false);
            } catch (NullPointerException npe) {
            }
            System.out.println("===ThreadRecvIOCtrl exit.");
        }

    }

    /**
     * Reads audio and video packets on channel playMode, decrypts them and sorts them into
     * audioBuffer, videoBuffer and, while recording, recordBuffer.
     */
    class AVRecvThread extends Thread {
        long stopTime = 0;
        volatile boolean receiving;
        byte[] recvBuffer;
        byte[] decodeBuffer;
        int[] readSize;
        int[] readStatus;
        int streamType = 0;
        int lastResult = 0;
        AVStreamIOHead streamIOHead;

        public AVRecvThread() {
            super();
            receiving = false;
            stopTime = 0;
            // 300 KB each: decodeBuffer takes each chunk from the library first, and recvBuffer
            // collects the whole packet.
            recvBuffer = new byte[300 * 1024];
            decodeBuffer = new byte[300 * 1024];
            readSize = new int[1];
            readStatus = new int[1];
            streamType = 0;
            lastResult = 0;
            streamIOHead = new AVStreamIOHead();
        }

        /**
         * Reads until readSize[0] bytes are in recvBuffer, copying each chunk from decodeBuffer at
         * the current offset; this.readSize carries each call's request and the count returned. A
         * chunk that would overflow recvBuffer gives -1000. While receiving, only -3 leads to
         * another read, and any other result returns at once. After stopThread, a 0 result keeps
         * reading, and two failed reads in a row set the caller's readSize[0] to -2 and return -3.
         */
        int readFully(int sessionId, byte channel,
                byte[] recvBuffer, int[] readSize, int timeout) {
            int pos = 0;
            int timeouts = 0;
            int rt = -1;
            while (pos < readSize[0]) {
                this.readSize[0] = readSize[0] - pos;
                rt = PPPP_APIs.WiFly_Read(sessionId, channel, decodeBuffer, this.readSize, timeout);
                if (this.readSize[0] + pos > recvBuffer.length) {
                    rt = -1000;
                    break;
                }
                System.arraycopy(decodeBuffer, 0, recvBuffer, pos,
                        this.readSize[0]);
                pos += this.readSize[0];
                bytesRead += pos;
                if (receiving == true) {
                    if (rt == -3) {
                        continue;
                    }
                } else {
                    // after stop, give up after two failed reads
                    if (rt == 0) {
                        timeouts = 0;
                    } else {
                        ++timeouts;
                    }
                    if (timeouts < 2) {
                        continue;
                    }
                    readStatus[0] = -2;
                    rt = -3;
                }
                break;
            }
            return rt;
        }

        /**
         * Records the stop time for the 6-second force-close in run, then joins.
         */
        public void stopThread() {
            this.receiving = false;
            this.stopTime = System.currentTimeMillis();
            try {
                if (true == this.isAlive()) {
                    try {
                        this.join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                System.out
                        .println(" ThreadRecvAVData, 2, stopThread()");
            } catch (NullPointerException npe) {
            }
        }

        @Override
        public void run() {
            super.run();
            System.out.println("----ThreadRecvAVData going...");
            receiving = true;
            // Uses the same two-step read as the control thread, on channel playMode with a 500 ms
            // timeout; here -13, -12, -14 and -11 always set 2106 and end the loop.
            while (running) {
                readStatus[0] = 4;
                lastResult = readFully(sessionHandle, playMode,
                        recvBuffer, readStatus, 500);

                if (lastResult == -13) {
                    connState = 2106;
                    notifyStatus(connState, lastResult, 0);
                    System.out
                            .println("ThreadRecvAVData: Session TimeOUT! "
                                    + lastResult);
                    break;
                }
                if (lastResult == -12) {
                    connState = 2106;
                    notifyStatus(connState, lastResult, 0);
                    System.out
                            .println("ThreadRecvAVData: Session Remote Close! "
                                    + lastResult);
                    break;
                }
                if (lastResult == -14) {
                    connState = 2106;
                    notifyStatus(connState, lastResult, 0);
                    System.out
                            .println("ThreadRecvAVData: myself called WiFly_Close! "
                                    + lastResult);
                    break;
                }
                if (lastResult == -11) {
                    connState = 2106;
                    notifyStatus(connState, lastResult, 0);
                    System.out
                            .println("ThreadRecvAVData: invalid_session! "
                                    + lastResult);
                    break;
                }
                if (readStatus[0] > 0) {
                    streamIOHead.setData(recvBuffer);
                    streamType = streamIOHead.getStreamIOType();
                    readStatus[0] = streamIOHead.getDataSize();
                    lastResult = readFully(sessionHandle, playMode,
                            recvBuffer, readStatus, 500);
                    if (lastResult == -13) {
                        connState = 2106;
                        notifyStatus(connState, lastResult, 0);
                        System.out
                                .println("ThreadRecvAVData: Session TimeOUT!");
                        break;
                    }
                    if (lastResult == -12) {
                        connState = 2106;
                        notifyStatus(connState, lastResult, 0);
                        System.out
                                .println("ThreadRecvAVData: Session Remote Close!");
                        break;
                    }
                    if (lastResult == -14) {
                        connState = 2106;
                        notifyStatus(connState, lastResult, 0);
                        System.out
                                .println("ThreadRecvAVData: myself called WiFly_Close!");
                        break;
                    }
                    if (lastResult == -11) {
                        connState = 2106;
                        notifyStatus(connState, lastResult, 0);
                        System.out
                                .println("ThreadRecvAVData: invalid_session! "
                                        + lastResult);
                        break;
                    }
                    if (readStatus[0] > 0 && true == running
                            && true == receiving) {
                        decodePacket(streamType, recvBuffer, readStatus[0]);
                        if (readStatus[0] >= 300 * 1024) {
                            System.out
                                    .println("====ThreadRecvAVData, nRecvSize>128*1024, nCurStreamIOType="
                                            + streamType);
                        }

                        // Type 3 packets go to the audio queue and type 2 packets to the video
                        // queue, and also to the record queue while isRecording is set; each push
                        // gets the body with its 16-byte head.
                        if (streamType == 3) {
                            audioBuffer.push(streamType, recvBuffer,
                                    readStatus[0]);
                        } else if (streamType == 2) {
                            videoBuffer.push(streamType, recvBuffer,
                                    readStatus[0]);
                            if (isRecording == true) {
                                recordBuffer.push(streamType, recvBuffer,
                                        readStatus[0]);
                            }
                        }
                    }
                }
                // After a stop, the first failed read ends the loop and logs what the library
                // still holds for this channel.
                if (false == receiving && lastResult < 0) {
                    int[] pnBufSize = new int[1];
                    int[] ret = new int[1];
                    int rt = PPPP_APIs.WiFly_Check_Buffer(sessionHandle,
                            playMode, pnBufSize, ret);
                    System.out
                            .println("   ThreadRecvAVData: WiFly_Check_Buffer] ReadSize[0]="
                                    + ret[0] + ", ret=" + rt);
                    break;
                }
                // If reads keep succeeding after a stop, the whole session is force-closed once 6
                // seconds have passed since stopThread.
                if (true != receiving) {
                    long delay = System.currentTimeMillis() - stopTime;
                    if (delay >= 6000) {
                        PPPP_APIs.WiFly_ForceClose(sessionHandle);
                        System.out
                                .println("....ThreadRecvAVData  ForceClose.");
                        break;
                    }
                }

            }
            // The thread clears its own reference, then stops the play loops that consume its
            // queues.
            avReceiveThread = null;
            try {
                if (audioPlayThread != null) {
                    audioPlayThread.playing = (false);
                }
                if (videoPlayThread != null) {
                    videoPlayThread.decoding = (false);
                }
            } catch (NullPointerException npe) {
            }
            System.out.println("===ThreadRecvAVData exit.");
        }

    }

    /**
     * Waits for the handshake, then starts the receive and play threads and requests the stream.
     */
    class StartAVThread extends Thread {
        boolean starting = false;

        public void stopThread() {
            starting = false;
            try {
                if (true == this.isAlive()) {
                    try {
                        this.join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                System.out.println(" ThreadStart, 2, stopThread()");
            } catch (NullPointerException npe) {
            }
        }

        @Override
        public void run() {
            super.run();
            starting = true;
            System.out.println("----ThreadStartAV going...");
            int checkTimes = 0;

            // The wait ends once authFinished is set. With audioEnabled false, it reports 2102 and
            // stops waiting. While no session exists, it reports any state from 2102 to 2105 and
            // stops; otherwise it sleeps 10 ms per check and gives up after 1000 checks, about 10
            // seconds.
            while (starting == true) {
                if (true != audioEnabled) {
                    notifyStatus( 2102, 0,0);
                    break;
                }
                if (true == authFinished) {
                    break;
                } else if (sessionHandle < 0) {
                    if (connState > 2101 && connState <= 2105) {
                        notifyStatus(connState, 0,0);
                        break;
                    }
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    ++checkTimes;
                    if (checkTimes >= 1000) {
                        break;
                    }
                }
            }

            // When authenticated, it starts the AV receive and video play threads if they are
            // missing. Playback mode sends sendPlayback(0) and starts audio play; live view sends
            // command 1 for camIndex and reports 2105 if that write fails. The audioEnabled exit
            // above only skips the wait, so an already authenticated session still gets its video
            // threads.
            if (true == authenticated) {
                System.out.println("====LiveView, startVideo] 1, m_threadRecvAVData="+ avReceiveThread);
                if (avReceiveThread == null) {
                	avReceiveThread = new AVRecvThread();
                    avReceiveThread.start();
                }
                if (videoPlayThread == null) {
                    videoPlayThread = new VideoPlayThread();
                    videoPlayThread.start();
                }

                if (playMode == 3) {
                	sendPlayback(0);
                	if(audioPlayThread == null) {
                		audioPlayThread = new AudioPlayThread();
                        audioPlayThread.start();
                	}
                } else {
                    byte[] ioData = new Ex_IOCTRLAVStream(camIndex).getBytes();
                    int ioSend = writeCommand(sessionHandle, 1, ioData, ioData.length, 4);
                    if (ioSend < 0) {
                        connState = 2105;
						notifyStatus(connState, ioSend, 0);
                    }
                }
            } else {
                // When not authenticated, it reports 2104 if a session exists and 2105 if none
                // does.
                if (sessionHandle >= 0) {
                    connState = 2104;
                } else {
                    connState = 2105;
                }
                notifyStatus(connState, 0,0);
            }
            System.out.println("===ThreadStartAV exit.");
            // Clearing the reference lets startAV start a new thread.
            startThread = null;
        }

    }

    class ConnectThread extends Thread {

        @Override
        public void run() {
            super.run();
            System.out.println("----ThreadConnect going...");
            // Connects only when there is no session, authStatus is not 999, and the state is not
            // 2111 or 2112, the states handleResult sets after a failed sign-in result. Each
            // attempt first zeroes aesKey and both auth flags, so nothing from an earlier session
            // carries over.
            if (sessionHandle < 0 && authStatus != 999
					&& connState != 2111 && connState != 2112) {
                connState = 2101;
                notifyStatus(connState, 0, 0);
                Arrays.fill(aesKey, (byte) 0);
                authenticated = false;
                authFinished = false;
                // Waits reconnectDelay ms first. In the prefix chain that follows, the test
                // ignores case and needs at least four characters in uid. FETT is tested before
                // the three-letter FET, so it gets the plain WiFly_Connect with no server string,
                // and an unmatched prefix uses the same server string as WFLY.
                if (reconnectDelay > 0) {
                    try {
                        Thread.sleep(reconnectDelay);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // the server string depends on the UID prefix
				if (uid.substring(0, 4).equalsIgnoreCase("WSIT"))
					sessionHandle = PPPP_APIs.WiFly_ConnectByServer(uid, (byte) 1, 0,
							"CAACEIAGLPJLDOJFBNGFAKEMCBMJHFIOGPBKELBKCANGPIPAHMAPHAOICOLNMLKAEIJCLDHGPJMLGPFPILMDJGBOJHPAEICAFJDDGAACNGLJEADNAL");
				else if (uid.substring(0, 4).equalsIgnoreCase("SDEN"))
					sessionHandle = PPPP_APIs.WiFly_ConnectByServer(uid, (byte) 1, 0,
							"BDGNAHELLDIIHEMNEADCECBFDMNJCCMODJAPBBHPBKJAONLJGLFNDHPBHFOCJFPBBLJGPJDALLNBFMHAJHIAILABJMPAFEGCBICJDNEGNFLPEFCMBLAGOHJJDCNCFFCOFPFN");
				else if (uid.substring(0, 4).equalsIgnoreCase("WFLY"))
					sessionHandle = PPPP_APIs.WiFly_ConnectByServer(uid, (byte) 1, 0,
							"EFGBFFBJKFJJGFJDEFHPFBEMHMNGHFNFGPFJBDCBAHJALILKDGADCKPCGNLJIJLJAKMPKDDIOLMDBJCKJNNAJK");
				else if (uid.substring(0, 4).equalsIgnoreCase("UDYG"))
					sessionHandle = PPPP_APIs.WiFly_ConnectByServer(uid, (byte) 1, 0,
							"ECGAEIBIKBJMHNJNEIGFENENHLMNHDNJGFEPBMCMBDIGLGLNCGBGCCOEHPLDJMKHBDMJLKCGPMMMAJDCIENCIFBFNDPN");
				else if (uid.substring(0, 4).equalsIgnoreCase("BTSL"))
					sessionHandle = PPPP_APIs.WiFly_ConnectByServer(uid, (byte) 1, 0,
							"EEGGFCBNKHJMGAJPELGLFJEGHBMDHNNEGDEJBKCKBEIKLKLBCKBMCIONHBKJJLKNBJMDLICEOIMHAHDBJLNBICAI");
				else if (uid.substring(0, 4).equalsIgnoreCase("XDXC"))
					sessionHandle = PPPP_APIs.WiFly_ConnectByServer(uid, (byte) 1, 0,
							"EGGHFDBMKGJEGIJHEDGPFNECHFMAHONAGPFJBFCGBGJOLBLLCBALCAOHHJLFJNKOAGMDLDCBONMCAGDMJGNPIKBJML");
				else if (uid.substring(0, 4).equalsIgnoreCase("JYBC"))
					sessionHandle = PPPP_APIs.WiFly_ConnectByServer(uid, (byte) 1, 0,
							"ECGDEIBIKBJPHPJPEJGNEBEBHGNMHMNFGKFMBACFBPJHLLLBCDAJCHPPGELNJBLNAKMGLMDIODMEBOCNJPNAJK");
				else if (uid.substring(0, 4).equalsIgnoreCase("JDPC"))
					sessionHandle = PPPP_APIs.WiFly_ConnectByServer(uid, (byte) 1, 0,
							"EBGGENBNKNIJGKIKFIHLELFEGHNAGMMMGMEFBGCBBBJLLELJCKAACCPIGDKNIFLBBL");
				else if (uid.substring(0, 4).equalsIgnoreCase("ACTN"))
					sessionHandle = PPPP_APIs.WiFly_ConnectByServer(uid, (byte) 1, 0,
							"EBGIEABAKJJFHPJPEKGHEOEOHLMFGANEGLEEAMCDBCIMLMLPCKAACLOIGOLPJGKBAJMELODKOBMIBCCBJNMJ");
				else if (uid.substring(0, 4).equalsIgnoreCase("UDZC"))
					sessionHandle = PPPP_APIs.WiFly_ConnectByServer(uid, (byte) 1, 0,
							"EFGNFJBCKDIHGMIMFKHMFHFFGENKGGMLHMEKAOCBBLIPKJLPCMBBDJODHIKOIIKEBDNCKDCHPENJBIDG");
				else if (uid.substring(0, 4).equalsIgnoreCase("ZNEN"))
					sessionHandle = PPPP_APIs.WiFly_ConnectByServer(uid, (byte) 1, 0,
							"EFGBFFBJKEJPGDJMEAGHFFENHONEHDNPHPFGBDCEACJALMKIDLAMCCPKGFLBIBLLAINCKHDNPBNNBJCKIC");
				else if (uid.substring(0, 4).equalsIgnoreCase("TPMS"))
					sessionHandle = PPPP_APIs.WiFly_ConnectByServer(uid, (byte) 1, 0,
							"EFGNFJBOKPILGKJHFNHLFGFEGFNLGHMGHBEHAJDLBNIJKFLDCABNDFOPHEKCIEKIBPNNKICMPHNBAJ");
				else if (uid.substring(0, 4).equalsIgnoreCase("FETT"))
					sessionHandle = PPPP_APIs.WiFly_Connect(uid, (byte) 1, 0);
				else if (uid.substring(0, 3).equalsIgnoreCase("FET"))
					sessionHandle = PPPP_APIs.WiFly_ConnectByServer(uid, (byte) 1, 0,
							"ADHOAFAJPFJHCKIJAIDBFNECGIIIHPJDHDAOAHCIEOINOHPBCAEJDCLEGKOCJDPMBPMGPEGMKANIEJDPNFMINKFCMCKFAFCNFEDLGABOJAPEANHAAPFMKEJNGBMJEICIFKBBGBMJDFMIDCAG");
				else
					sessionHandle = PPPP_APIs.WiFly_ConnectByServer(uid, (byte) 1, 0,
							"EFGBFFBJKFJJGFJDEFHPFBEMHMNGHFNFGPFJBDCBAHJALILKDGADCKPCGNLJIJLJAKMPKDDIOLMDBJCKJNNAJK");

                System.out.println("*** Conn:"+uid+", m_handleSession:"+sessionHandle);
                // On failure, -4 and -8 give 2103 with no listener message. Other errors give 2105
                // unless 2107 or 2108 is set, and also send the state as type 101. In both cases
                // the status is reported and the thread ends without starting a control thread.
                if (sessionHandle < 0) {
                    if (sessionHandle == -4 || sessionHandle == -8) {
                        connState = 2103;
                    } else {
                        if( connState!=2107 && connState!=2108 )
                        	connState = 2105;
                        byte[] myPackage = ByteUtils.intToBytes(connState);
						notifyIOCtrlListeners(101, myPackage);
                    }
                    notifyStatus(connState, sessionHandle, 0);

                    System.out.println("===ThreadConnect exit.");
                    connectThread = null;
                    return;
                }
            }
            System.out.println("2, "+"startConn:"+uid+", info:"+connState );
            // Reached with either an existing or a new session; the mode from WiFly_Check is kept
            // only when the check returns 0.
            st_WiFly_Session sessionInfo = new st_WiFly_Session();
            int nRet = PPPP_APIs.WiFly_Check(sessionHandle, sessionInfo);
            if( nRet==0 ){
            	sessionMode = sessionInfo.getMode();
            }

            // running must be true before the control thread starts, because its loop and each
            // stream loop end once it is false.
            if (ioctrlThread == null) {
                running = true;
                ioctrlThread = new IOCtrlRecvThread();
                ioctrlThread.start();
            }
            System.out.println("===ThreadConnect exit.");
            // Clearing the reference lets startConnect start another attempt.
            connectThread = null;
        }
    }

    /** The gateway's schedule state (room temperature, schedule type and status); null until known. */
    public ScheduleInfo scheduleInfo = null;
}
