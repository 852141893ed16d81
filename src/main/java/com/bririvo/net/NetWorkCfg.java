package com.bririvo.net;

/**
 * 网络配置；应用实现此接口（需无参构造方法），并在 Application 的 meta-data "netCfgClass" 中填写类名，
 * 其值优先于 meta-data 中的 apiUrl、imageUrl
 */
public interface NetWorkCfg {

    String baseUrl();

    String imageUrl();

    /**
     * 成功状态码；返回 null 或空串时用 "200"
     */
    String sucStatus();
}
