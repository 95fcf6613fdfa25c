/*
 * Builds a version string by joining a fixed release label, the word "builded" and the fixed text
 * that getUpdateDate returns.
 */
package com.ellazo.logging;

/**
 * @brief logging-impl 버전관리 클래스
 */
public class Version
{
    public static String getVersion()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("v1.0.0")
          .append(" builded ")
          .append(getUpdateDate());
        
        return sb.toString();
    }


    public static String getUpdateDate() {
        return "2011/05/31";
    }
}
