package ru.talrolor.kino.hd.Services.MoonwalkService;

import android.net.Uri;
import android.util.Log;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import ru.talrolor.kino.hd.Helpers.Arrays;

public class Search {

    private static final OkHttpClient client = new OkHttpClient();
    private static Arrays.MoonwalkSearch.Founded founded = null;

    public static synchronized Arrays.MoonwalkSearch.Founded GetMoonwalk(String title) {
        String url = "http://visearch.info/get-film?title=" + Uri.encode(title);
        final Request request = new Request.Builder()
                .url(url)
                .build();
        final CountDownLatch answered = new CountDownLatch(1);
        founded = null;
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                answered.countDown();
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    try {
                        // The body can only be read once
                        String result = response.body().string();
                        Log.e("RESULT", result);
                        founded = new Gson().fromJson(result, Arrays.MoonwalkSearch.Founded.class);
                    } catch (Exception ex) {
                    }
                } else {
                    response.close();
                }
                answered.countDown();
            }
        });
        try {
            answered.await();
        } catch (InterruptedException ex) {
        }
        return founded;

    }
}
