/*
 * Fetches remote ad-control settings and a location-based area flag, then decides whether
 * interstitial callbacks fire. initSdk starts a background thread that reads province and city
 * from an IP lookup, posts them with the channel to the area server, and then, whether that
 * succeeds or fails, posts the key to the switch server. A 200 reply from the switch server fills
 * _switchCtl and posts the init callback to the main thread. The singleton's fields are shared by
 * those OkHttp threads and by doShowInst and doShowInstA8, which run on the caller's thread; both
 * share lastShowTime, so a show from either one blocks the other for the interval.
 */
package com.mivonex.sjtkdz.mi;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Random;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class thinklandSwitch {

    /**
     * Created lazily on the first getInstance call, without locking.
     */
    private static thinklandSwitch instance;
    /**
     * Each endpoint can be overridden by the JVM system property named here; otherwise the default
     * is used.
     */
    private String myUrl = System.getProperty("thinkland.myUrl", "http://203.0.113.10/gamelimit/getGameSwitch.php");
    private String mySwitchUrl = System.getProperty("thinkland.mySwitchUrl", "https://api.gameswitch.example");
    private String ipUrl = System.getProperty("thinkland.ipUrl", "https://whois.pconline.com.cn/ipJson.jsp?json=true");

    public thinklandSwitchCallBack myBack, myInstBack, myInstBackA8;

    /**
     * pro1 and city1 keep their initial values in this class; pro2 and city2 are replaced when the
     * IP lookup parses.
     */
    private String pro1 = "unknow";		//省
    private String pro2 = "unknow";
    private String city1 = "unknow";	//市
    private String city2 = "unknow";

    private String nChannel = "vivo";
    private String nMyKey = "123";

    /**
     * isSafeArea becomes true only on a 200 area reply whose body is 0, and isOpenState only on a
     * switch reply with state 1; neither is ever reset to false.
     */
    private Boolean isSafeArea = false;
    private Boolean isOpenState = false;

    //a1-a4 广告  a5-a8 插屏
    private int[] _switchCtl = {10,10,10,10,50,0,20,0};

    private String MYTAG = "test";

    public static thinklandSwitch getInstance() {
        if (instance == null) {
            instance = new thinklandSwitch();
        }
        return instance;
    }



    //key是由我们服务端设定的 channel是由渠道设定的  cb放在 onResponse最后调用，否则无法确活服务端开关状态
    public void initSdk(String key, String channel, thinklandSwitchCallBack cb){

        // The callback is invoked only from getSwitch's 200 branch, so it never fires if the
        // switch request fails, returns another code, or its JSON lacks a1 to a4.
        nMyKey = key;
        nChannel = channel;
        myBack = cb;

        // The network reads block, so the chain runs on its own thread instead of the caller's.
        new Thread(new Runnable() {
            @Override
            public void run() {
               ipLimit();
            }
        }).start();
    }

    public boolean getIsOpen(){
        return isOpenState&&isSafeArea;
    }

    public int getAdDelay(){

        return _switchCtl[0];
    }

    public int getAdMax(){

        return _switchCtl[1];
    }

    public int getAutoClose(){

        return _switchCtl[2];
    }

    /**
     * In seconds; the activity multiplies it by 1000 for postDelayed.
     */
    public int getShowDelay(){

        return _switchCtl[3];
    }

    public void doShowInst(thinklandSwitchCallBack cb){

        Log.e("test===","开关状态"+getIsOpen());
        myInstBack = cb;
        long curTime = new Date().getTime()/1000;

        Log.e("test===","curTime"+curTime +"lastShowTime: "+ lastShowTime + "间隔值="+_switchCtl[6]+"延时值"+_switchCtl[5]);
        // Example with a6=0 and a7=20: at curTime 1000 with lastShowTime 0, a roll of 30 under
        // a5=50 sets lastShowTime to 1020; calls up to 1020 are skipped and 1021 rolls again.
        if(lastShowTime<curTime){
            // nextInt(100) gives 0 to 99, so a5=0 never passes and 100 always does; a failed roll
            // leaves lastShowTime unchanged, so the next call can roll at once.
            int value = new Random().nextInt(100);
            Log.e("test===", "随机值 "+value+"开关值="+_switchCtl[4]);
            if(value < _switchCtl[4]){
                lastShowTime = curTime + _switchCtl[6];

                // new Handler() needs a looper on the calling thread; the runnable reads
                // myInstBack when it fires, so a newer call's callback replaces a pending one.
                new Handler().postDelayed(new Runnable(){
                    public void run() {
                        myInstBack.result();
                    }
                }, _switchCtl[5]*1000);
            }
        }
    }

    public void doShowInstA8(thinklandSwitchCallBack cb){

        Log.e("test===","开关状态"+getIsOpen());

        Log.e("test===","A8开关状态"+ _switchCtl[7]);

        myInstBackA8 = cb;

        // An a8 of 0 or less, the default, disables this path; otherwise the chance and interval
        // rules match doShowInst and share its lastShowTime.
        if(_switchCtl[7] > 0){

            long curTime = new Date().getTime()/1000;

            Log.e("test===","curTime"+curTime +"lastShowTime: "+ lastShowTime + "间隔值="+_switchCtl[6]+"延时值"+_switchCtl[5]);
            if(lastShowTime<curTime){
                int value = new Random().nextInt(100);
                Log.e("test===", "随机值 "+value+"开关值="+_switchCtl[4]);
                if(value < _switchCtl[4]){
                    lastShowTime = curTime + _switchCtl[6];

                    new Handler().postDelayed(new Runnable(){
                        public void run() {
                            myInstBackA8.result();
                        }
                    }, _switchCtl[5]*1000);
                }
            }

        }
    }

    /**
     * Epoch second that must pass before another roll; 0 lets the first call roll.
     */
    private long lastShowTime = 0;



    private void ipLimit(){
        try {
            // On a network failure the text is empty, JSONObject throws, and pro2 and city2 keep
            // their values; getControlArea runs either way.
            String data = getJsonFromURL(ipUrl);

            JSONObject obj = new JSONObject(data);

            pro2 = obj.getString("pro");
            city2 = obj.getString("city");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        getControlArea();
    }

    private String getJsonFromURL(String url) {
        StringBuilder builder = new StringBuilder();
        String line = "";
        // try-with-resources closes the stream; an IOException is logged and whatever text was
        // read so far, possibly none, is returned.
        try (InputStream is = new URL(url).openStream()) {
            // Decoded as GBK, and lines are joined without separators.
            InputStreamReader isr = new InputStreamReader(is, "GBK");
            BufferedReader reader = new BufferedReader(isr);
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.d(MYTAG, "getJsonFromURL: " + builder.toString());
        return builder.toString();
    }

    private void getControlArea(){

        OkHttpClient okhttp = new OkHttpClient() ;
        String  enpro1,enpro2,encity1,encity2;
        enpro1 = "";
        enpro2 = "";
        encity1 = "";
        encity2 = "";

        // If encoding throws, fields not yet encoded stay empty strings.
        try {

            //中文避免转码失败，都要经过异常处理。
            enpro1 = URLEncoder.encode(decodeUnicode(pro1), "utf-8");
            enpro2 = URLEncoder.encode(pro2, "utf-8");
            encity1 = URLEncoder.encode(decodeUnicode(city1), "utf-8");
            encity2 = URLEncoder.encode(city2, "utf-8");

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        Log.e(MYTAG,decodeUnicode(pro1) +pro2+ decodeUnicode(city1) + city2);
        Log.e(MYTAG,enpro1 +enpro2+encity1+encity2);

        FormBody formBody =new FormBody.Builder()
                .add("channel",nChannel)
                .add("pro1",enpro1)
                .add("pro2",enpro2)
                .add("city1",encity1)
                .add("city2",encity2)
                .build();
        Log.e(MYTAG,"formBody = "+formBody);

        Request request = new Request.Builder().url(myUrl).post(formBody).build();
        // enqueue runs on OkHttp's threads; both outcomes continue to getSwitch, so the switch
        // fetch never depends on the area result.
        okhttp.newCall(request) .enqueue(new Callback() {
            @Override
            public void onFailure(Call call,IOException e) {

                Log.e(MYTAG,"Post Parameter 失败");
                getSwitch();
            }
            @Override
            public void onResponse(Call call,Response response) throws IOException {
                int code = response.code();
                String str = response.body().string();

                Log.e(MYTAG,"arg1.code() = "+code);
                Log.e(MYTAG,"arg1.body().string() = "+str);

                if (code == 200) {
                    try {
                        // The trimmed body must parse as an integer, and only 0 marks the area
                        // safe; a non-numeric body is logged and ignored.
                        int result = Integer.valueOf(str.trim());
                        if (result == 0) {
                            isSafeArea = true;
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                getSwitch();
            }
        });
    }

    private String decodeUnicode(String theString) {
        char aChar;
        int len = theString.length();
        StringBuffer outBuffer = new StringBuffer(len);
        for (int x = 0; x < len;) {
            aChar = theString.charAt(x++);
            if (aChar == '\\') {
                aChar = theString.charAt(x++);
                if (aChar == 'u') {
                    // Read the xxxx
                    int value = 0;
                    for (int i = 0; i < 4; i++) {
                        aChar = theString.charAt(x++);
                        switch (aChar) {
                            case '0':
                            case '1':
                            case '2':
                            case '3':
                            case '4':
                            case '5':
                            case '6':
                            case '7':
                            case '8':
                            case '9':
                                value = (value << 4) + aChar - '0';
                                break;
                            case 'a':
                            case 'b':
                            case 'c':
                            case 'd':
                            case 'e':
                            case 'f':
                                value = (value << 4) + 10 + aChar - 'a';
                                break;
                            case 'A':
                            case 'B':
                            case 'C':
                            case 'D':
                            case 'E':
                            case 'F':
                                value = (value << 4) + 10 + aChar - 'A';
                                break;
                            default:
                                throw new IllegalArgumentException("Malformed   \\uxxxx   encoding.");
                        }
                    }
                    outBuffer.append((char) value);
                } else {
                    if (aChar == 't')
                        aChar = '\t';
                    else if (aChar == 'r')
                        aChar = '\r';
                    else if (aChar == 'n')
                        aChar = '\n';
                    else if (aChar == 'f')
                        aChar = '\f';
                    outBuffer.append(aChar);
                }
            } else
                outBuffer.append(aChar);
        }
        return outBuffer.toString();
    }

    private void getSwitch() {

        OkHttpClient okhttp = new OkHttpClient();

        // Only the key is sent here; the channel is not.
        FormBody formBody = new FormBody.Builder().add("k", nMyKey).build();

        Log.e(MYTAG, "formBody = " + formBody);

        Request request = new Request.Builder().url(mySwitchUrl).post(formBody).build();
        okhttp.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

                Log.e(MYTAG, "Post Parameter 失败");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                int code = response.code();

                Log.e(MYTAG, "arg1.code() = " + code);
                // string() reads and closes the body on 200; other codes close the response in the
                // else branch.
                if (code == 200) {
                    String str = response.body().string();
                    Log.e(MYTAG, "arg1.body().string() = " + str);

                    try {
                        JSONObject obj = new JSONObject(str);

                        // A state other than 1 leaves the settings untouched but still fires the
                        // callback.
                        if (obj.getInt("state") == 1) {
                            isOpenState = true;

                            String mData = obj.getString("data");

                            JSONObject obj2 = new JSONObject(mData);

                            // a1 to a4 are required: a missing one throws, the catch below skips
                            // the callback, and isOpenState and earlier indices are already set.
                            _switchCtl[0] = obj2.getInt("a1");
                            _switchCtl[1] = obj2.getInt("a2");
                            _switchCtl[2] = obj2.getInt("a3");
                            _switchCtl[3] = obj2.getInt("a4");

                            // The fallbacks for a5 to a8 match the array's initial values.
                            if(obj2.has("a5")){     //判断是否有这个key，防止后台更新异常
                                _switchCtl[4] = obj2.getInt("a5");
                            }else{
                                _switchCtl[4] = 50;
                            }

                            if(obj2.has("a6")){     //判断是否有这个key，防止后台更新异常
                                _switchCtl[5] = obj2.getInt("a6");
                            }else{
                                _switchCtl[5] = 0;
                            }

                            if(obj2.has("a7")){     //判断是否有这个key，防止后台更新异常
                                _switchCtl[6] = obj2.getInt("a7");
                            }else{
                                _switchCtl[6] = 20;
                            }

                            if(obj2.has("a8")){
                                _switchCtl[7] = obj2.getInt("a8");
                            }else{
                                _switchCtl[7] = 0;
                            }

                        }
                        // OkHttp calls back on a background thread; posting to the main looper
                        // lets the callback create Handlers and touch the UI.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            public void run() {
                                myBack.result();
                            }
                        });

                    } catch (Exception e) {

                        Log.e("test", "onResponse: " + e.getMessage());
                    }

                } else {
                    response.close();
                }
            }
        });
    }
}
