package com.xst.golddata.utils

import com.xst.golddata.CacheManager

class I18nUtils {

    /**
     * The default (null-locale) text of the code as last loaded by CacheManager, else the default
     * given, else the code itself.
     */
    static String getMessage(String code, String defaultMessage = null) {
        CacheManager.i18nMap[code]?.get(null) ?: defaultMessage ?: code
    }
}
