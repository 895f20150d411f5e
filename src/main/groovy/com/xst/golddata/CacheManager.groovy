package com.xst.golddata

import com.xst.golddata.model.HandleInfo
import com.xst.golddata.model.I18n
import com.xst.golddata.vo.CommonStatusVO

/**
 * Holds in memory what the timers and text lookups read on every call: the url of each enabled
 * handle by its id, and each code's content by locale (null for the default text).
 */
class CacheManager {

    static Map<Long, String> handleUrlMap = [:]

    static Map<String, Map<String, String>> i18nMap = [:]

    void updateHandleUrlMap() {
        handleUrlMap = HandleInfo.findAllByStatus(CommonStatusVO.ENABLE.value).collectEntries { [it.id, it.url] }
    }

    void updateI18nMap() {
        Map map = [:]
        I18n.list().each {
            map.computeIfAbsent(it.code, { [:] }).put(it.locale, it.content)
        }
        i18nMap = map
    }
}
