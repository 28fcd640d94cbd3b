package com.teltavo.qalcosonic.configurator;

import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.Tag;

import java.util.ArrayList;
import java.util.List;

public class LoyaltyCardReader implements NfcAdapter.ReaderCallback {
    public interface AccountCallback {
        void onMessageReceived(int messageType, String message);
        void onWriteSuccess(int messageType, String message);
        void onAccountReceived(int messageType, String account);
        void onAccountReceivedWithParam(int messageType, String account, int param);
        void onRadioParamsReceived(int messageType, RadioConfigParams data);
        void onRadioExceptionReceived(int messageType, String message);
        void onLoraMacParamsReceived(int messageType, LoraMac data);
    }
    List<CommandToSend> commandList = new ArrayList<>();
    int e1Firmware;
    DeviceInfo dInfo = new DeviceInfo();
    MBusFlow5 mbusF5 = new MBusFlow5();
    List<MBusFlow5> mBusList = new ArrayList<>();
    int M_ID;
    RadioConfigParams rParamsToSend = new RadioConfigParams();
    LoyaltyCardReader(AccountCallback callback, Context context) {}
    void setSleepTime(int t) {}
    @Override
    public void onTagDiscovered(Tag tag) {}
}
