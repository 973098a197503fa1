/*
 * A plain Gson target whose snake_case field names must match the reply's keys exactly, since
 * nothing maps them. Keys missing from a reply leave ints at 0 and objects null, so a reply
 * without "data" gives getData() null.
 */
package com.obvelix.three.net.bean;

/**
 * The server's JSON reply, read by Gson: {"status", "msg", "order_sn", "data": {"url", "version",
 * "is_force"}}.
 */
public class NetResultBean {
    private int status;
    private String msg;
    private String order_sn;
    private DataBean data;

    public int getStatus() {
        return status;
    }

    public String getMsg() {
        return msg;
    }

    public String getOrder_sn() {
        return order_sn;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private String url;
        private int version;
        private int is_force;

        public String getUrl() {
            return url;
        }

        public int getVersion() {
            return version;
        }

        public int getIs_force() {
            return is_force;
        }
    }
}
