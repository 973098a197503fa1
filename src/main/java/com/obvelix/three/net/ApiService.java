/*
 * Declares the Retrofit endpoints NetManager calls. Each method returns an RxJava Observable that
 * sends its HTTP request when subscribed, and again on every new subscription. Form fields come
 * from @FieldMap, headers from @HeaderMap, and the tracking call puts its parameters in the query
 * string.
 */
package com.obvelix.three.net;

import com.obvelix.three.net.bean.NetResultBean;

import io.reactivex.Observable;

import java.util.HashMap;

import okhttp3.ResponseBody;

import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;

public interface ApiService {
    /**
     * The raw ResponseBody is returned unparsed, and map values become query strings through
     * toString.
     */
    @GET("/ChaoticCollegeSG/pb.txt")
    Observable<ResponseBody> recordPoint(@QueryMap HashMap<String, Object> params);

    @FormUrlEncoded
    @POST("/pay/error")
    Observable<NetResultBean> payError(@FieldMap HashMap<String, Object> param, @HeaderMap HashMap<String, String> header);

    /**
     * Carries only headers, with no form body.
     */
    @POST("/upgrade")
    Observable<NetResultBean> upgrade(@HeaderMap HashMap<String, String> header);

    @FormUrlEncoded
    @POST("/user/login")
    Observable<NetResultBean> login(@FieldMap HashMap<String, Object> param, @HeaderMap HashMap<String, String> header);

    @FormUrlEncoded
    @POST("/user/silentlogin")
    Observable<NetResultBean> silentLogin(@FieldMap HashMap<String, String> param, @HeaderMap HashMap<String, String> header);

    @FormUrlEncoded
    @POST("/pay/order")
    Observable<NetResultBean> createOrder(@FieldMap HashMap<String, Object> param, @HeaderMap HashMap<String, String> header);

    @FormUrlEncoded
    @POST("/pay/callback")
    Observable<NetResultBean> orderCheck(@FieldMap HashMap<String, String> param, @HeaderMap HashMap<String, String> header);

    @FormUrlEncoded
    @POST("/user/register")
    Observable<NetResultBean> register(@FieldMap HashMap<String, String> param, @HeaderMap HashMap<String, String> header);


    /**
     * Unlike the other POST calls, this one takes no header map.
     */
    @FormUrlEncoded
    @POST("/UploadError")
    Observable<NetResultBean> uploadError(@FieldMap HashMap<String, String> param);




}
