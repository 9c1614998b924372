/*
 * Runs the two-party handshake that pairs a rider and a driver on the map screen, using chat
 * messages over the shared XMPP connection as the signalling channel. Every outgoing step goes
 * through carpool, which prefixes the payload with a common promise marker. The broadcast receiver
 * matches the rest of each incoming payload and shows a confirm dialog, a toast or a list update.
 * A phone call starts the exchange: the caller first sends its name and number, and the callee
 * watches for that number to ring and asks about carpooling in onResume. Agreed pairs get a
 * five-digit code kept in the application-wide codelist; the code popup lists it, and later start,
 * cancel and end messages remove entries from it.
 */
package com.galratec.coway.ui.carpoolingInstant;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.galratec.coway.R;
import com.galratec.coway.asmack.commom.ConnectionUtils;
import com.galratec.coway.asmack.model.IMMessage;
import com.galratec.coway.comm.AsyncHandle;
import com.galratec.coway.ui.common.MyTimer;

import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.util.HashMap;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;

public class BuildPairCodeMapActivity extends RequireMapActivity {

    /**
     * Static, so it can be read without an instance; true from onCreate until onDestroy.
     */
    public static boolean isCarpool = false;

    /**
     * Flags passed to CarpoolComfirmDialog; each one picks the dialog text, the reply sent on Yes
     * or No, and what happens when the 60 second countdown runs out.
     */
    private static final int CARPOOL_CONFIRM = 0;
    private static final int CARPOOL_RESPONSES_CONFIRM = 1;
    private static final int CARRY_CANCEL_RESPONSES_CONFIRM = 3;
    private static final int CARRY_FORCE_CANCEL_CONFIRM = 4;
    private static final int CARRY_START_CONFIRM = 5;
    private TelephonyManager telephonyManager;
    private PhoneStateListener mPhoneStateListener;
    /**
     * Set by the phone listener when the announced number rings and read in onResume. It is
     * cleared whenever a confirm dialog opens, so one ring yields at most one dialog.
     */
    private boolean isRing = false;

    /**
     * When true at resume, the ring check and the listener removal are skipped for that one
     * resume, and the flag is then reset to false.
     */
    protected boolean havePhoneFlag = false;


    private IntentFilter filter;
    /**
     * Sender id saved by the phone listener for the onResume dialog; inside the receiver a local
     * variable of the same name hides it.
     */
    private String carpoolFrom;


    public LayoutInflater mInflater;

    public ImageView BtnCode;

    private PopupWindow waitPopup;
    private MyTimer waitTimer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isCarpool = true;
        mInflater = LayoutInflater.from(this);
        BtnCode=(ImageView)findViewById(R.id.codeBtn);
        BtnCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowPopupCode(v);
            }
        });
        // Registered here and unregistered in onDestroy, so carpool messages are handled only
        // while this screen exists.
        filter = new IntentFilter();
        filter.addAction("coway.carpoolnewmessage");
        // The not-exported flag limits delivery to broadcasts sent from within the app itself.
        if (Build.VERSION.SDK_INT >= 26) {
            registerReceiver(carpoolBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(carpoolBroadcastReceiver, filter);
        }
    }

    @Override
    public void callingTo(final String carpoolTo, final String toPhoneNum) {
        XMPPConnection xmppConnection = ConnectionUtils.getConnection();
        // Without a live connection the peer cannot be told about the call, so the user chooses
        // between calling anyway, which sends no message, or doing nothing.
        if(!xmppConnection.isConnected()){
            new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(R.string.is_continue_call)
                    .setNegativeButton(R.string.cancel,
                            new android.content.DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                }
                            }).setPositiveButton(R.string.ok,
                            new android.content.DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    BuildPairCodeMapActivity.super.callingTo(carpoolTo, toPhoneNum);
                                }
                            }).show();
            // Returning here stops the call from being placed twice, since the dialog's OK button
            // places it itself.
            return;
        } else {
            // Sends "<userName>tel:<myPhoneNum>" before dialling so the callee can match the
            // ringing number to this sender; the receiver's "tel:" branch parses it.
            carpool(carpoolTo, userName+"tel:" + myPhoneNum);
        }
        super.callingTo(carpoolTo,toPhoneNum);
    }

    /**
     * Opens a chat to the peer's id at the fixed server host and sends the marker plus msgContent.
     * For example, "coway.carpool.yes" goes out as "coway.carpool.promisecoway.carpool.yes", the
     * exact string the receiver compares. Send failures are only printed, so callers never learn
     * that a message was lost.
     */
    public void carpool(String pincheTo,String msgContent){
        Chat chat = ConnectionUtils.getConnection().getChatManager()
                .createChat(pincheTo+"@203.0.113.10", null);
        String time = ConnectionUtils.getStringTime();
        Message message=new Message();
        // Sending time from ConnectionUtils, carried as a message property next to the body.
        message.setProperty("immessage.time", time);
        message.setBody("coway.carpool.promise" +msgContent);
        System.out.println(pincheTo+"@203.0.113.10");
        try {
            chat.sendMessage(message);
        } catch (XMPPException e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Only a ring from the number the peer announced raises the carpool question, and
        // addCallTimes runs with it. The listener is removed either way, so later calls are
        // ignored.
        if(!havePhoneFlag){
            if (isRing){
                CarpoolComfirmDialog(carpoolFrom, CARPOOL_CONFIRM);
                addCallTimes();
            }
            removePhoneListener();
        }
        havePhoneFlag = false;
    }
    @Override
    public void onBackPressed() {
        // The first Back closes the waiting popup; only a Back with no popup showing finishes the
        // activity.
        if(waitPopup != null && waitPopup.isShowing()){
            waitPopup.dismiss();
        }else{
            this.finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The wait timer is stopped only if the wait popup exists, because ShowWaitComfirm always
        // creates the two together.
        if(waitPopup != null){
            if(waitPopup.isShowing()) waitPopup.dismiss();
            if(waitTimer != null){
                waitTimer.stop();
                waitTimer = null;
            }
        }
        // Pairs with the registration in onCreate.
        unregisterReceiver(carpoolBroadcastReceiver);
        isCarpool = false;
    }

    private BroadcastReceiver carpoolBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("coway.carpoolnewmessage".equals(action)){

                IMMessage imMessage = intent.getParcelableExtra("coway.carpoolwith.key");
                // Removes the carpoolwith key text from the content; what remains is compared
                // against the promise marker plus each message suffix.
                String pointContent = imMessage.getContent().replace("coway.carpoolwith.key","");
                // Keeps only the part of the sender's JID before "@". That id is the key in
                // carpoolName and the "email" value of codelist entries.
                String carpoolFrom = imMessage.getFromSubJid().split("@")[0];
                // The peer accepted our call request; if capacity remains, we are asked for our
                // own final confirmation.
                if(pointContent.equals("coway.carpool.promisecoway.carpool.yes")){
                    // The capacity rule, used throughout, counts codelist plus startlist. A
                    // passenger may hold one pairing, an online driver up to personNum, and an
                    // offline driver up to maxPersonNum. For example, an offline driver with
                    // maxPersonNum 3, one pending code and one started ride has 2 < 3, so the
                    // request goes ahead.
                    if(isPassenger ? mApplication.codelist.size() + mApplication.startlist.size()<1 : mApplication.isOnLine ? mApplication.codelist.size() + mApplication.startlist.size() < personNum : mApplication.codelist.size() + mApplication.startlist.size() < mApplication.maxPersonNum ){
                        String carpoolToName = carpoolFrom.replace("$", "@");
                        // The display name defaults to the id with "$" turned into "@"; a non-null
                        // stored name in carpoolName takes its place.
                        if(mApplication.carpoolName.containsKey(carpoolFrom) && mApplication.carpoolName.get(carpoolFrom) != null) carpoolToName = mApplication.carpoolName.get(carpoolFrom);
                        Toast.makeText(BuildPairCodeMapActivity.this, getString(R.string.agree_pickride_wait_for_answer,carpoolToName), Toast.LENGTH_LONG).show();
                        CarpoolComfirmDialog(carpoolFrom, CARPOOL_RESPONSES_CONFIRM);
                    }
                }else if (pointContent.equals("coway.carpool.promisecoway.carpool.no")){
                    String carpoolToName = carpoolFrom.replace("$", "@");
                    if(mApplication.carpoolName.containsKey(carpoolFrom) && mApplication.carpoolName.get(carpoolFrom) != null) carpoolToName = mApplication.carpoolName.get(carpoolFrom);
                    Toast.makeText(BuildPairCodeMapActivity.this, getString(R.string.no_agree_pickride_wait_for_answer,carpoolToName),Toast.LENGTH_LONG).show();
                    // The peer declined, so its stored name is dropped and the waiting popup is
                    // closed.
                    mApplication.carpoolName.remove(carpoolFrom);
                    if (waitPopup != null) waitPopup.dismiss();

                }
                else if (pointContent.equals("coway.carpool.promisecoway.carpool.yes-yes")){
                    if(isPassenger) Toast.makeText(BuildPairCodeMapActivity.this, R.string.ride_rider_double_check_text, Toast.LENGTH_LONG).show();
                    else Toast.makeText(BuildPairCodeMapActivity.this, R.string.ride_driver_double_check_text, Toast.LENGTH_LONG).show();
                    if (waitPopup != null) waitPopup.dismiss();
                }
                else if (pointContent.equals("coway.carpool.promisecoway.carpool.yes-no")){
                    Toast.makeText(BuildPairCodeMapActivity.this, R.string.ride_double_check_fail,Toast.LENGTH_LONG).show();
                    mApplication.carpoolName.remove(carpoolFrom);
                    if (waitPopup != null) waitPopup.dismiss();
                }
                else if (pointContent.startsWith("coway.carpool.promisecoway.carpool.pair_code")){
                    // If we filled up in the meantime, reply "full" instead of storing the code;
                    // the peer then force-cancels on its side.
                    if(isPassenger ? mApplication.codelist.size() + mApplication.startlist.size()>=1 : mApplication.isOnLine ? mApplication.codelist.size() + mApplication.startlist.size() >= personNum : mApplication.codelist.size() + mApplication.startlist.size() >= mApplication.maxPersonNum ){
                        carpool(carpoolFrom, "coway.carpool.full");
                        return;
                    }
                    // Strips the marker from the raw content and leaves the code, e.g.
                    // "...pair_code00042" gives "00042".
                    String mRandomCode = imMessage.getContent().replace("coway.carpool.promisecoway.carpool.pair_code", "");
                    BuildedCode(carpoolFrom, mRandomCode);
                }
                else if (pointContent.equals("coway.carpool.promisecoway.carpool.start")){
                    CarpoolComfirmDialog(carpoolFrom,CARRY_START_CONFIRM);
                }
                else if (pointContent.equals("coway.carpool.promisecoway.carpool.start-start")){
                    String carpoolToName = carpoolFrom.replace("$", "@");
                    if(mApplication.carpoolName.containsKey(carpoolFrom) && mApplication.carpoolName.get(carpoolFrom) != null) carpoolToName = mApplication.carpoolName.get(carpoolFrom);
                    Toast.makeText(BuildPairCodeMapActivity.this,getString(R.string.agree_start_pick_ride,carpoolToName),Toast.LENGTH_LONG).show();
                    // The peer agreed to start, so the pairing leaves the code list and the load
                    // count is reported.
                    agreeCarryStart(carpoolFrom);
                }
                else if (pointContent.equals("coway.carpool.promisecoway.carpool.start-no")){
                    String carpoolToName = carpoolFrom.replace("$", "@");
                    if(mApplication.carpoolName.containsKey(carpoolFrom) && mApplication.carpoolName.get(carpoolFrom) != null) carpoolToName = mApplication.carpoolName.get(carpoolFrom);
                    Toast.makeText(BuildPairCodeMapActivity.this,getString(R.string.no_agree_start_pick_ride,carpoolToName),Toast.LENGTH_LONG).show();
                }
                else if (pointContent.equals("coway.carpool.promisecoway.carpool.cancel")){
                    CarpoolComfirmDialog(carpoolFrom,CARRY_CANCEL_RESPONSES_CONFIRM);
                }
                else if (pointContent.equals("coway.carpool.promisecoway.carpool.force_cancel")){
                    Toast.makeText(BuildPairCodeMapActivity.this, R.string.ride_task_cancel_force_text, Toast.LENGTH_LONG).show();
                    // A forced cancel is applied locally without asking the user.
                    forceCarryCancel(carpoolFrom);
                }
                else if (pointContent.equals("coway.carpool.promisecoway.carpool.agree")){
                    Toast.makeText(BuildPairCodeMapActivity.this,R.string.ride_task_cancel_success_text,Toast.LENGTH_LONG).show();
                    agreeCarryCancel(carpoolFrom);
                }
                else if (pointContent.equals("coway.carpool.promisecoway.carpool.refuse")){
                    // The peer refused our cancel request, so the user is asked whether to force
                    // it.
                    CarpoolComfirmDialog(carpoolFrom,CARRY_FORCE_CANCEL_CONFIRM);
                }
                else if (pointContent.equals("coway.carpool.promisecoway.carpool.end")){
                    Toast.makeText(BuildPairCodeMapActivity.this, R.string.complete_pick_ride,Toast.LENGTH_LONG).show();
                    CarryEnd(carpoolFrom);
                }
                else if(pointContent.equals("coway.carpool.promisecoway.carpool.full")){
                    String carpoolToName = carpoolFrom.replace("$", "@");
                    if(mApplication.carpoolName.containsKey(carpoolFrom) && mApplication.carpoolName.get(carpoolFrom) != null) carpoolToName = mApplication.carpoolName.get(carpoolFrom);
                    Toast.makeText(BuildPairCodeMapActivity.this, carpoolToName+" 已与其他人拼车成功，取消了与你的约定！",Toast.LENGTH_LONG).show();
                    // The peer paired with someone else; after a fixed toast naming the peer, the
                    // pairing is dropped locally.
                    forceCarryCancel(carpoolFrom);
                }
                else if (pointContent.contains("tel:")){
                    if(isPassenger ? mApplication.codelist.size() + mApplication.startlist.size()<1 : mApplication.isOnLine ? mApplication.codelist.size() + mApplication.startlist.size() < personNum : mApplication.codelist.size() + mApplication.startlist.size() < mApplication.maxPersonNum ){
                        String uCarpoolName = carpoolFrom.replace("@203.0.113.10", "");
                        uCarpoolName = uCarpoolName.replace("$", "@");
                        Toast.makeText(BuildPairCodeMapActivity.this, getString(R.string.contact_user,uCarpoolName),Toast.LENGTH_LONG).show();
                        // Without the marker the payload is "<name>tel:<phone>", e.g. "abctel:123"
                        // gives name "abc" and phone "123".
                        String carpoolNameMsg = imMessage.getContent().replace("coway.carpool.promise","");
                        String carpoolName = carpoolNameMsg.split("tel:")[0];
                        String phoneNum = carpoolNameMsg.split("tel:")[1];
                        mApplication.carpoolName.put(carpoolFrom, carpoolName);
                        // Watches for this number to ring; onResume then opens the CARPOOL_CONFIRM
                        // dialog for carpoolFrom.
                        setPhoneStateListener(phoneNum, carpoolFrom);
                    }
                }

            }
        }
    };

    /**
     * Replaces the stored listener on every call, so removePhoneListener detaches only the latest
     * one.
     */
    public void setPhoneStateListener(final String phoneNum, final String carpoolfrom){
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        mPhoneStateListener = new PhoneStateListener(){
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                switch(state) {
                    case TelephonyManager.CALL_STATE_OFFHOOK:break;
                    // remember the caller when the expected number rings
                    case TelephonyManager.CALL_STATE_RINGING:
                        if (phoneNum.equals(incomingNumber)){
                            isRing = true;
                            carpoolFrom = carpoolfrom;
                        }
                    // RINGING falls through into this case, which only breaks, so nothing more
                    // runs.
                    case TelephonyManager.CALL_STATE_IDLE:break;
                    default:break;
                }
            }

        };

        telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }
    public void removePhoneListener(){
        if (telephonyManager != null && mPhoneStateListener != null){
            telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    /**
     * Shows a confirm dialog whose text, Yes, No and timeout actions all depend on flag, plus a 60
     * second countdown. Touching outside does not close it, so only a button or the countdown ends
     * it.
     */
    public void CarpoolComfirmDialog(final String carpoolTo,final int flag){
        isRing = false;
        final Dialog callConfirmDialog = new Dialog(this,R.style.Transparent);
        callConfirmDialog.setCanceledOnTouchOutside(false);
        View layout = mInflater.inflate(R.layout.caller_confirm_view, null);
        final TextView textText = (TextView)layout.findViewById(R.id.text);
        String carpoolToName = carpoolTo.replace("$", "@");
        if(mApplication.carpoolName.containsKey(carpoolTo)) carpoolToName = mApplication.carpoolName.get(carpoolTo);

        if(flag == CARPOOL_CONFIRM){
            textText.setText(Html.fromHtml(BuildPairCodeMapActivity.this.getResources().getString(R.string.ride_call_confirm_label,carpoolToName)));
        }else if(flag == CARPOOL_RESPONSES_CONFIRM){
            textText.setText(Html.fromHtml(BuildPairCodeMapActivity.this.getResources().getString(R.string.ride_call_confirm_label2,carpoolToName)));
        }else if (flag == CARRY_CANCEL_RESPONSES_CONFIRM){
            textText.setText(Html.fromHtml(BuildPairCodeMapActivity.this.getResources().getString(R.string.ride_task_canceled_confirm_text, carpoolToName)));
        }else if(flag == CARRY_FORCE_CANCEL_CONFIRM){
            textText.setText(Html.fromHtml(BuildPairCodeMapActivity.this.getResources().getString(R.string.ride_task_cancel_fail_text,carpoolToName)));
        }
        else if(flag == CARRY_START_CONFIRM){
            textText.setText(Html.fromHtml(BuildPairCodeMapActivity.this.getResources()
                    .getString(R.string.ride_task_start_confirm_text, carpoolToName)));
        }

        final TextView textTime = (TextView)layout.findViewById(R.id.time);


        // Counts down from 60000 ms; only ticks with reverse set update the countdown text.
        final MyTimer myTimer = new MyTimer(true, 60000, new MyTimer.TimerListener() {
            @Override
            public void timeRun(boolean reverse, long seconds) {
                if(reverse){
                    int resId = R.string.ride_check_wait_time_;
                    if(flag == CARPOOL_CONFIRM) resId = R.string.ride_check_wait_time_;
                    else if(flag == CARPOOL_RESPONSES_CONFIRM) resId = R.string.ride_check_wait_time_;
                    else if(flag == CARRY_CANCEL_RESPONSES_CONFIRM) resId = R.string.ride_check_wait_time_2;
                    else if(flag == CARRY_FORCE_CANCEL_CONFIRM) resId = R.string.ride_check_wait_time_;
                    else if(flag == CARRY_START_CONFIRM) resId = R.string.ride_check_wait_time_;
                    textTime.setText(Html.fromHtml( BuildPairCodeMapActivity.this.getResources().getString(resId, seconds)));
                    // Once the count drops below zero, the dialog answers for the user. It
                    // declines a call request, fails the final confirmation, accepts a cancel, or
                    // declines a start. For the force-cancel question nothing is sent and the
                    // dialog just closes.
                    if(seconds < 0){
                        if(flag == CARPOOL_CONFIRM) {
                            carpool(carpoolTo, "coway.carpool.no");
                            mApplication.carpoolName.remove(carpoolTo);
                        }else if(flag == CARPOOL_RESPONSES_CONFIRM) {
                            carpool(carpoolTo, "coway.carpool.yes-no");
                            mApplication.carpoolName.remove(carpoolTo);
                        }else if(flag == CARRY_CANCEL_RESPONSES_CONFIRM) {
                            carpool(carpoolTo, "coway.carpool.agree");
                            agreeCarryCancel(carpoolTo);
                        } else if(flag == CARRY_START_CONFIRM) {
                            carpool(carpoolTo, "coway.carpool.start-no");
                        }
                        callConfirmDialog.dismiss();
                    }
                }
            }
        });
        myTimer.start();
        layout.findViewById(R.id.ride_caller_confirm_no_id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // For a cancel request No sends "refuse", which makes the peer offer a forced
                // cancel; for the force-cancel question No sends nothing.
                if(flag == CARPOOL_CONFIRM){
                    carpool(carpoolTo, "coway.carpool.no");
                    mApplication.carpoolName.remove(carpoolTo);
                }else if(flag == CARPOOL_RESPONSES_CONFIRM) {
                    carpool(carpoolTo, "coway.carpool.yes-no");
                    mApplication.carpoolName.remove(carpoolTo);
                }else if(flag == CARRY_CANCEL_RESPONSES_CONFIRM) {
                    carpool(carpoolTo, "coway.carpool.refuse");
                } else if(flag == CARRY_START_CONFIRM) {
                    carpool(carpoolTo, "coway.carpool.start-no");
                }
                callConfirmDialog.dismiss();
            }
        });

        layout.findViewById(R.id.ride_caller_confirm_yes_id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Yes to the first question sends "yes" and shows the waiting popup until the
                // peer's yes-yes or yes-no arrives.
                if(flag == CARPOOL_CONFIRM){
                    carpool(carpoolTo, "coway.carpool.yes");
                    ShowWaitComfirm();
                }else if(flag == CARPOOL_RESPONSES_CONFIRM) {
                    // Capacity is checked again at click time, because pairings may have been
                    // added while the dialog was open.
                    if(isPassenger ? mApplication.codelist.size() + mApplication.startlist.size()>=1 : mApplication.isOnLine ? mApplication.codelist.size() + mApplication.startlist.size() >= personNum : mApplication.codelist.size() + mApplication.startlist.size() >= mApplication.maxPersonNum ){
                        Toast.makeText(BuildPairCodeMapActivity.this, R.string.passenger_is_over,Toast.LENGTH_SHORT).show();
                        return ;
                    }
                    carpool(carpoolTo, "coway.carpool.yes-yes");
                    // nextInt(100000) gives 0 to 99999, and the "00000" pattern pads it to five
                    // digits, so 42 becomes "00042". The same code is sent to the peer and stored
                    // here.
                    SecureRandom random = new SecureRandom();
                    DecimalFormat dFormat = new DecimalFormat("00000");
                    String mRandomCode = dFormat.format(random.nextInt(100000));
                    carpool(carpoolTo, "coway.carpool.pair_code"+mRandomCode);
                    BuildedCode(carpoolTo, mRandomCode);
                    if(isPassenger) Toast.makeText(BuildPairCodeMapActivity.this, R.string.ride_rider_double_check_text, Toast.LENGTH_LONG).show();
                    else Toast.makeText(BuildPairCodeMapActivity.this, R.string.ride_driver_double_check_text, Toast.LENGTH_LONG).show();
                }else if(flag == CARRY_CANCEL_RESPONSES_CONFIRM) {
                    carpool(carpoolTo, "coway.carpool.agree");
                    agreeCarryCancel(carpoolTo);
                }else if(flag == CARRY_FORCE_CANCEL_CONFIRM) {
                    // Tells the peer about the forced cancel and drops the pairing locally without
                    // waiting for an answer.
                    carpool(carpoolTo, "coway.carpool.force_cancel");
                    agreeCarryCancel(carpoolTo);
                }else if(flag == CARRY_START_CONFIRM) {
                    carpool(carpoolTo, "coway.carpool.start-start");
                    agreeCarryStart(carpoolTo);
                }
                callConfirmDialog.dismiss();
            }
        });
        // Every way of closing the dialog stops its timer, so the timer does not fire after
        // dismissal.
        callConfirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                myTimer.stop();
            }
        });
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.width = (int) getResources().getDimension(R.dimen.call_comfirm_dialog_width);
        callConfirmDialog.setContentView(layout,layoutParams);
        callConfirmDialog.show();

    }

    /**
     * Built once and reused; each call restarts the 60 second countdown before showing the popup.
     */
    private void ShowWaitComfirm(){
        if(waitPopup == null){
            View contentView = mInflater.inflate(R.layout.wait_warn,null);
            final TextView timer = (TextView)contentView.findViewById(R.id.timer);
            waitPopup = new PopupWindow(contentView, (int) getResources().getDimension(R.dimen.call_comfirm_dialog_width), LayoutParams.WRAP_CONTENT);
            waitTimer = new MyTimer(true, 60000, new MyTimer.TimerListener() {
                @Override
                public void timeRun(boolean reverse, long seconds) {
                    if(reverse) {
                        timer.setText(Html.fromHtml( BuildPairCodeMapActivity.this.getResources().getString(R.string.ride_double_check_wait_time, seconds)));
                        if(seconds < 0){
                            // Timeout: the popup closes and the final confirmation is reported as
                            // failed.
                            if(waitPopup != null) waitPopup.dismiss();
                            Toast.makeText(BuildPairCodeMapActivity.this, R.string.ride_double_check_fail,Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
            waitPopup.setBackgroundDrawable(getResources().getDrawable(R.drawable.comfirm_popup_bg));
            waitPopup.setOutsideTouchable(false);
            // Every dismissal stops the countdown, whether it comes from a reply message, Back,
            // onDestroy or the timeout.
            waitPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    waitTimer.stop();
                }
            });

        }
        waitTimer.restart(60000);
        waitPopup.showAtLocation(getWindow().getDecorView(), Gravity.CENTER_HORIZONTAL, 0, 0);
    }


    public CarpoolingPopupListAdapter codeAdapter;
    public PopupWindow codePopup;

    /**
     * Marks the app as carpooling, shows the code button and appends {email, name, code} to the
     * shared codelist. The name comes from carpoolName and may be absent. An adapter that already
     * exists reads this same list, so a refresh is enough.
     */
    private void BuildedCode(String carpoolWith,String code) {

        mApplication.isCarpooling = true;
        BtnCode.setVisibility(View.VISIBLE);

        HashMap<String,String> map = new HashMap<String, String>();
        map.put("email",carpoolWith);
        map.put("name",mApplication.carpoolName.get(carpoolWith));
        map.put("code",code);

        mApplication.codelist.add(map);

        if(codeAdapter != null) codeAdapter.notifyDataSetChanged();

    }

    /**
     * The popup is built on the first tap, with its adapter bound directly to
     * mApplication.codelist; later list changes need only notifyDataSetChanged.
     */
    private void ShowPopupCode(View v){
        if(codePopup == null){
            View view = getLayoutInflater().inflate(R.layout.carpooling_start_popup, null);
            final ListView codeList = (ListView)view.findViewById(R.id.codeList);
            codeAdapter = new CarpoolingPopupListAdapter(this,null,mApplication.codelist,1);
            codeList.setAdapter(codeAdapter);
            codePopup = new PopupWindow(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            codePopup.setBackgroundDrawable(getResources().getDrawable(R.drawable.code_list_bg));
            codePopup.setOutsideTouchable(true);
        }
        codePopup.setFocusable(true);
        // Anchored bottom-right and lifted by the toolbar height.
        int y = getResources().getDimensionPixelSize(R.dimen.toolbar_height);
        codePopup.showAtLocation(v, Gravity.BOTTOM | Gravity.RIGHT, 0, y);
    }

    /**
     * Closes the code popup and asks the peer to start; the answer, start-start or start-no, comes
     * back through the receiver.
     */
    public void CarryStart(String carpoolWith){
        if(codePopup != null && codePopup.isShowing()){
            codePopup.dismiss();
        }
        carpool(carpoolWith, "coway.carpool.start");
    }

    /**
     * Closes the code popup and sends a cancel request; the peer answers with agree or refuse.
     */
    public void CarryCancel(String carpoolWith){
        if(codePopup != null && codePopup.isShowing()){
            codePopup.dismiss();
        }
        carpool(carpoolWith, "coway.carpool.cancel");
    }

    public void CarryEnd(String carryEndWith){
    }

    /**
     * The start was agreed, so the entry leaves codelist and the load count is reported to the
     * server.
     */
    public void agreeCarryStart(String carpoolStartFrom) {
        removeCodelist(carpoolStartFrom);
        addLoadTimes();
    }

    public void agreeCarryCancel(String carpoolCancelFrom) {
        removeCodelist(carpoolCancelFrom);
    }

    /**
     * Removes only the first entry whose email matches, together with its stored name. When the
     * list ends up empty, the carpooling state, the code button and the popup are all cleared.
     */
    public void removeCodelist(String who) {
        for(int i=0;i<mApplication.codelist.size();i++){
            String carpoolWith = mApplication.codelist.get(i).get("email");
            if(who.equals(carpoolWith)){
                mApplication.codelist.remove(i);
                mApplication.carpoolName.remove(carpoolWith);
                break;
            }
        }
        if(mApplication.codelist.size()<=0){
            mApplication.isCarpooling = false;
            BtnCode.setVisibility(View.GONE);
            if(codePopup != null && codePopup.isShowing()) codePopup.dismiss();
        }
        if(codeAdapter != null) codeAdapter.notifyDataSetChanged();
    }

    /**
     * Same local effect as an agreed cancel; used when one side cancels without the other's
     * consent.
     */
    public void forceCarryCancel(String carpoolCancelFrom) {
        agreeCarryCancel(carpoolCancelFrom);
    }



//***********************************************************网络访问*********************************************************//
    public void addLoadTimes(){
        // Sends the user's email and a role flag, 0 for passenger and 1 for driver, to the
        // addLoadTimes server call.
        AsyncHandle asyncHandle = new AsyncHandle(this, new String[]{"email","roleFlag"},12002,"addLoadTimes");
        asyncHandle.execute(email, isPassenger ? 0:1);
    }

    /**
     * Emails are assigned by role: for a passenger the peer is the driver, and for a driver the
     * peer is the passenger.
     */
    public void insertHistory(String carpoolWith){
        // Reverse geocoding of myPoint is requested first; desAddress is then sent with whatever
        // value it holds at this point.
        mkSearch.reverseGeocode(myPoint);
        String dEmail=null,pEmail=null;

        if(isPassenger){
            dEmail=carpoolWith;
            pEmail=email;
        }else{
            dEmail=email;
            pEmail=carpoolWith;
        }

        AsyncHandle asyncHandle = new AsyncHandle(this, new String[]{"driverEmail","passengerEmail","destination"},12003,"insertACarpoolHistory");
        asyncHandle.execute(dEmail, pEmail, desAddress);
    }

}
