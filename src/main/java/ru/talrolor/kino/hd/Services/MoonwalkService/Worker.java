package ru.talrolor.kino.hd.Services.MoonwalkService;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.pellato.filmix.Views.ProfileFilmix;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import ru.talrolor.kino.hd.Helpers.Arrays;
import ru.talrolor.kino.hd.R;

public class Worker {

    private Context CONTEXT;
    private String MOONWALK_URI = "http://moonwalk.cc/serial/938e8f0e85508cfcf0ec315b33896f14/iframe";
    private final OkHttpClient client = new OkHttpClient();
    private ProfileFilmix profile;
    private Arrays.Moonwalk.Manifest manifest;

    private ArrayList<String> array = new ArrayList<>();
    private ArrayList<String> tv_array = new ArrayList<>();
    private ArrayList<String> tt_array = new ArrayList<>();

    private ArrayList<String> sv_array = new ArrayList<>();
    private ArrayList<String> st_array = new ArrayList<>();

    private ArrayList<String> ev_array = new ArrayList<>();
    private ArrayList<String> et_array = new ArrayList<>();

    private ArrayList<String> qv_array = new ArrayList<>();
    private ArrayList<String> qt_array = new ArrayList<>();

    private boolean Translator = true;
    private boolean Season = false;
    private boolean Episode = false;
    private boolean Changed = false;

    private String ContentType = "film";

    public void Files(String body) {
        if (body.contains("#EXT-X-STREAM-INF:RESOLUTION=")) {
            while (body.contains("#EXT-X-STREAM-INF:RESOLUTION=")) {
                //Apply Files
                String my_body = body.substring(body.indexOf("#EXT-X-STREAM-INF:RESOLUTION="));
                my_body = my_body.substring(29);
                int s = my_body.indexOf(",");
                String val_file = my_body.substring(s);
                String val_quality = my_body.substring(0, s);
                if (val_quality.startsWith("64")) {qt_array.add("360p");}
                else if (val_quality.startsWith("85")) {qt_array.add("480p");}
                else if (val_quality.startsWith("128")) {qt_array.add("720p (HD)");}
                else if (val_quality.startsWith("192")) {qt_array.add("1080p (HD)");}
                else {qt_array.add(val_quality);}
                String ss = val_file.substring(val_file.indexOf("http"));
                int p = ss.indexOf(".m3u8");
                body = ss.substring(p);
                p = ss.indexOf(".m3u8");
                ss = ss.substring(0, p) + ".m3u8";
                //Add FILE to array
                qv_array.add(ss);
            }
            //Add alert
            new Handler(CONTEXT.getMainLooper()).post(() -> new MaterialDialog.Builder(CONTEXT)
                    .title("Качество")
                    .items(qt_array)
                    .itemsCallback(new MaterialDialog.ListCallback() {
                        @Override
                        public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                            String url = qv_array.get(position);
                            Log.e("FILE", url);
                        }
                    }).show());
        }
    }

    public void FindIt(String url) {
        final Request request = new Request.Builder()
                .url(url)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                new Handler(CONTEXT.getMainLooper()).post(() -> Toast.makeText(CONTEXT, CONTEXT.getString(R.string.moonwalk_not_getting), Toast.LENGTH_SHORT).show());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    try {
                        Files(response.body().string());
                    } catch (Exception ex) {
                        new Handler(CONTEXT.getMainLooper()).post(() -> Toast.makeText(CONTEXT, CONTEXT.getString(R.string.moonwalk_not_getting), Toast.LENGTH_SHORT).show());
                    }
                } else {
                    response.close();
                    new Handler(CONTEXT.getMainLooper()).post(() -> Toast.makeText(CONTEXT, CONTEXT.getString(R.string.moonwalk_not_getting), Toast.LENGTH_SHORT).show());
                }
            }
        });
    }

    public void GetWalk() {
        final Request request = new Request.Builder()
                .url(MOONWALK_URI)
                .addHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8")
                .addHeader("Accept-Language", "ru-RU,ru;q=0.8,en-US;q=0.6,en;q=0.4")
                .addHeader("Upgrade-Insecure-Requests", "1")
                .addHeader("Host", "moonwalk.cc")
                .addHeader("Referer", MOONWALK_URI)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                new Handler(CONTEXT.getMainLooper()).post(() -> Toast.makeText(CONTEXT, CONTEXT.getString(R.string.moonwalk_is_not_working), Toast.LENGTH_SHORT).show());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    try {
                        ParseWalk(response.body().string());
                    } catch (Exception ex) {
                        new Handler(CONTEXT.getMainLooper()).post(() -> Toast.makeText(CONTEXT, CONTEXT.getString(R.string.moonwalk_is_not_working), Toast.LENGTH_SHORT).show());
                    }
                } else {
                    response.close();
                    new Handler(CONTEXT.getMainLooper()).post(() -> Toast.makeText(CONTEXT, CONTEXT.getString(R.string.moonwalk_is_not_working), Toast.LENGTH_SHORT).show());
                }
            }
        });
    }

    public void M3U8(String walk) {
        manifest = new Gson().fromJson(walk, Arrays.Moonwalk.Manifest.class);
        FindIt(manifest.mans.manifest_m3u8);
    }

    public void ParseWalk(String data) {
        //Parse 10 Element at once
        array.clear();
        try {
            String value = data.substring(data.indexOf("video_token: '"));
            value = value.substring(14);
            int end = value.indexOf("'");
            value = value.substring(0, end);
            array.add(value.trim());
        } catch (Exception ex) {
            array.add(""); //Missing element keeps its place
        }

        try {
            String value = data.substring(data.indexOf("content_type: '"));
            value = value.substring(15);
            int end = value.indexOf("'");
            value = value.substring(0, end);
            ContentType = value.trim();
            array.add(value.trim());
        } catch (Exception ex) {
            array.add(""); //Missing element keeps its place
        }

        try {
            String value = data.substring(data.indexOf("mw_pid: "));
            value = value.substring(8);
            int end = value.indexOf(",");
            value = value.substring(0, end);
            array.add(value.trim());
        } catch (Exception ex) {
            array.add(""); //Missing element keeps its place
        }

        try {
            String value = data.substring(data.indexOf("p_domain_id: "));
            value = value.substring(13);
            int end = value.indexOf(",");
            value = value.substring(0, end);
            array.add(value.trim());
        } catch (Exception ex) {
            array.add(""); //Missing element keeps its place
        }

        try {
            String value = data.substring(data.indexOf("var mw_key = '"));
            value = value.substring(14);
            int end = value.indexOf("'");
            value = value.substring(0, end);
            array.add(value.trim());
        } catch (Exception ex) {
            array.add(""); //Missing element keeps its place
        }

        try {
            String value = data.substring(data.indexOf("var window_surl = '"));
            value = value.substring(19);
            int end = value.indexOf("'");
            value = value.substring(0, end);
            array.add("http://moonwalk.cc/" + value.trim());
        } catch (Exception ex) {
            array.add(""); //Missing element keeps its place
        }

        try {
            String value = data.substring(data.indexOf("var async_method = '"));
            value = value.substring(20);
            int end = value.indexOf("'");
            value = value.substring(0, end);
            array.add(value.trim());
        } catch (Exception ex) {
            array.add(""); //Missing element keeps its place
        }

        try {
            String value = data.substring(data.indexOf("X-Format-Token': '"));
            value = value.substring(18);
            int end = value.indexOf("'");
            value = value.substring(0, end);
            array.add(value.trim());
        } catch (Exception ex) {
            array.add(""); //Missing element keeps its place
        }

        try {
            String value = data.substring(data.indexOf("csrf-token\" content=\""));
            value = value.substring(21);
            int end = value.indexOf("\"");
            value = value.substring(0, end);
            array.add(value.trim());
        } catch (Exception ex) {
            array.add(""); //Missing element keeps its place
        }

        try {
            String value = data.substring(data.indexOf("referer: "));
            value = value.substring(14);
            int end = value.indexOf("',");
            value = value.substring(0, end).trim();
            value = value.substring(1).trim();
            array.add(value);
        } catch (Exception ex) {
            array.add(""); //Missing element keeps its place
        }

        //Если нужно выбрать Озвучку
        if (Translator) {
            if (data.contains("id=\"translator\"")) {
                String my_body = data.substring(data.indexOf("id=\"translator\""));
                my_body = my_body.substring(0, my_body.indexOf("</select>")).replace("selected=\"selected\" ", "");
                while (my_body.contains("<option value=\"")) {
                    String option = my_body.substring(my_body.indexOf("<option value=\""));
                    String rest = option.substring(15);
                    int first = rest.indexOf("\"");
                    rest = rest.substring(first);
                    rest = rest.substring(2);
                    String value = option.substring(15, first + 15);
                    tv_array.add(value.trim());
                    int textEnd = rest.indexOf("<");
                    my_body = rest.substring(textEnd);
                    String text = rest.substring(0, textEnd);
                    tt_array.add(text.trim());
                }
                new Handler(CONTEXT.getMainLooper()).post(() -> new MaterialDialog.Builder(CONTEXT)
                        .title("Озвучка")
                        .items(tt_array)
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                                String value = tv_array.get(position);
                                MOONWALK_URI = "http://moonwalk.cc/" + ContentType + "/" + value + "/iframe";
                                Translator = false;
                                Season = true;
                                GetWalk();
                            }
                        })
                        .show());
            } else {
                Season = true;
            }
        }

        //Проверка на сериал
        if (array.get(1).equals("serial")) {
            //Если нужно выбрать Сезон
            if (Season) {
                if (data.contains("id=\"season\"")) {
                    String my_body = data.substring(data.indexOf("id=\"season\""));
                    my_body = my_body.substring(0, my_body.indexOf("</select>")).replace("selected=\"selected\" ", "");
                    while (my_body.contains("<option value=")) {
                        String option = my_body.substring(my_body.indexOf("<option value="));
                        String rest = option.substring(15);
                        int first = rest.indexOf("\"");
                        rest = rest.substring(first);
                        rest = rest.substring(2);
                        String value = option.substring(15, first + 15);
                        sv_array.add(value.trim());
                        int textEnd = rest.indexOf("<");
                        my_body = rest.substring(textEnd);
                        String text = rest.substring(0, textEnd);
                        st_array.add(text.trim());
                    }
                    new Handler(CONTEXT.getMainLooper()).post(() -> new MaterialDialog.Builder(CONTEXT)
                            .title("Сезон")
                            .items(st_array)
                            .itemsCallback(new MaterialDialog.ListCallback() {
                                @Override
                                public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                                    String value = sv_array.get(position);
                                    MOONWALK_URI = MOONWALK_URI + "?season=" + value + "&episode=1";
                                    Season = false;
                                    Episode = true;
                                    GetWalk();
                                }
                            })
                            .show());
                } else {
                    Episode = true;
                }
            }
            //Если нужно выбрать Эпизод
            if (Episode) {
                if (data.contains("id=\"episode\"")) {
                    String my_body = data.substring(data.indexOf("id=\"episode\""));
                    my_body = my_body.substring(0, my_body.indexOf("</select>")).replace("selected=\"selected\" ", "");
                    while (my_body.contains("<option value=\"")) {
                        String option = my_body.substring(my_body.indexOf("<option value=\""));
                        String rest = option.substring(15);
                        int first = rest.indexOf("\"");
                        rest = rest.substring(first);
                        rest = rest.substring(2);
                        String value = option.substring(15, first + 15);
                        ev_array.add(value.trim());
                        int textEnd = rest.indexOf("<");
                        my_body = rest.substring(textEnd);
                        String text = rest.substring(0, textEnd);
                        et_array.add(text);
                    }
                    new Handler(CONTEXT.getMainLooper()).post(() -> new MaterialDialog.Builder(CONTEXT)
                            .title("Эпизод")
                            .items(et_array)
                            .itemsCallback(new MaterialDialog.ListCallback() {
                                @Override
                                public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                                    String value = ev_array.get(position);
                                    MOONWALK_URI = MOONWALK_URI.replace("&episode=1", "&episode=" + value);
                                    Episode = false;
                                    Changed = true;
                                    GetWalk();
                                }
                            })
                            .show());
                }
            }
            if (Changed) {
                PostIt();
            }
        } else if (Season) {
            PostIt();
        }

    }

    public void PostIt() {
        MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("video_token", array.get(0))
                .addFormDataPart("content_type", array.get(1))
                .addFormDataPart("mw_key", array.get(4))
                .addFormDataPart("mw_pid", array.get(2))
                .addFormDataPart("p_domain_id", array.get(3))
                .addFormDataPart("ad_attr", "0")
                .addFormDataPart("debug", "false")
                .addFormDataPart("async_method", array.get(6))
                .build();
        final Request request = new Request.Builder()
                .url(array.get(5))
                .addHeader("Accept", "*/*")
                .addHeader("Accept-Language", "ru-RU,ru;q=0.8,en-US;q=0.6,en;q=0.4")
                .addHeader("X-Requested-With", "XMLHttpRequest")
                .addHeader("Origin", "http://moonwalk.cc")
                .addHeader("X-CSRF-Token", array.get(8))
                .addHeader("X-Format-Token", array.get(7))
                .addHeader("Upgrade-Insecure-Requests", "1")
                .addHeader("Host", "moonwalk.cc")
                .addHeader("Referer", array.get(9))
                .method("POST", RequestBody.create(null, new byte[0]))
                .post(body)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                new Handler(CONTEXT.getMainLooper()).post(() -> Toast.makeText(CONTEXT, CONTEXT.getString(R.string.moonwalk_not_getting), Toast.LENGTH_SHORT).show());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    try {
                        M3U8(response.body().string());
                    } catch (Exception ex) {
                        new Handler(CONTEXT.getMainLooper()).post(() -> Toast.makeText(CONTEXT, CONTEXT.getString(R.string.moonwalk_not_getting), Toast.LENGTH_SHORT).show());
                    }
                } else {
                    response.close();
                    new Handler(CONTEXT.getMainLooper()).post(() -> Toast.makeText(CONTEXT, CONTEXT.getString(R.string.moonwalk_not_getting), Toast.LENGTH_SHORT).show());
                }
            }
        });
    }

    public void Start(String url, Context context, ProfileFilmix profile) {
        MOONWALK_URI = url;
        CONTEXT = context;
        this.profile = profile;
        GetWalk();
    }
}
