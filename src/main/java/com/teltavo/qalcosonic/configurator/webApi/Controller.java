/*
 * Logs a user in through the web API and reports the result to a listener. start builds a Retrofit
 * client with lenient Gson and requests the user's roles with HTTP Basic credentials. It enqueues
 * the call with this object as the callback, so Retrofit later calls onResponse or onFailure. Both
 * forward to the listener that start stores, so start must run first.
 */
package com.teltavo.qalcosonic.configurator.webApi;

import com.teltavo.qalcosonic.configurator.HelperForCommunication;
import com.teltavo.qalcosonic.configurator.MainActivity;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class Controller implements Callback<UserInfo> {

    static final String BASE_URL = "http://10.2.106.20:3000/api/";
    /**
     * A Java system property that points the app at another server than BASE_URL.
     */
    static final String BASE_URL_PROPERTY = "webApi.baseUrl";

    public interface OnLoginListener {
        void onLoginSuccess(UserInfo user);

        void onLoginError(int code, String msg);
    }

    OnLoginListener onLogin;


    public void start(User user, MainActivity activity) {
        onLogin = activity;
        Gson gson = new GsonBuilder()
                .setLenient()
                .create();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty(BASE_URL_PROPERTY, BASE_URL))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();

        Api services = retrofit.create(Api.class);


        // The user:password pair, encoded by the helper, becomes the Basic credential, and the
        // same name fills the path segment.
        String basic = HelperForCommunication.strToBase64(user.getUserName() + ":" + user.getPassword());

        Call<UserInfo> call = services.getRoles("Basic " + basic, user.getUserName());

        call.enqueue(this);
    }

    @Override
    public void onResponse(Call<UserInfo> call, Response<UserInfo> response) {
        if (response.isSuccessful()){
            //login successful
            UserInfo user = response.body();
            onLogin.onLoginSuccess(user);
        }else {
            //login failed
            try {
                // A non-2xx reply sends the HTTP status and the error body's text; if reading the
                // body throws, the status message is sent instead.
                String code = response.errorBody().string();
                System.out.println(response.errorBody());
                onLogin.onLoginError(response.code(),code);
            }catch (Exception e){
                onLogin.onLoginError(response.code(), response.message());
            }
        }
    }

    @Override
    public void onFailure(Call<UserInfo> call, Throwable t) {
        t.printStackTrace();
        // Code 0 marks a failure with no HTTP response, such as a network error.
        onLogin.onLoginError(0, t.getMessage());
    }


}
