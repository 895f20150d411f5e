package com.xst.golddata.utils

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Writes one audit line for each change a manager makes.
 */
class AuditLogger {

    static Logger logger = LoggerFactory.getLogger(AuditLogger)

    static void log(module, type, String target) {
        logger.info("audit module={} type={} target={}", module, type, target)
    }
}
