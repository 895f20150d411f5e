package com.xst.golddata.controllers

import com.xst.golddata.command.Pageable
import grails.artefact.Controller
import grails.converters.JSON

import javax.validation.Validation
import javax.validation.Validator

/**
 * What the management controllers share: command checking and their JSON answers.
 */
trait ControllerAssistantWithSecBase implements Controller {

    static Validator validator = Validation.buildDefaultValidatorFactory().validator

    /**
     * Checks the command's constraints; on failure renders the error JSON and ends the action.
     */
    void valid(cmd) {
        def errors = validator.validate(cmd)
        if (errors) {
            String msg = errors.collect { it.propertyPath.toString() + " " + it.message }.sort().join(",")
            render([code: "error", msg: msg] as JSON)
            throw new IllegalArgumentException(msg)
        }
    }

    /**
     * Answers a DataTables 1.9 server-side request.
     */
    void renderPageTable(Pageable pageable, Long total, List rows) {
        renderPageTable(null, pageable, total, rows)
    }

    /**
     * The same answer with the table's columns added.
     */
    void renderPageTable(List columns, Pageable pageable, total, List rows) {
        Map ret = [sEcho: pageable.sEcho, iTotalRecords: total, iTotalDisplayRecords: total, aaData: rows]
        if (columns != null) {
            ret.columns = columns
        }
        render(ret as JSON)
    }

    void renderOk() {
        renderCode("ok")
    }

    void renderOk(Map map) {
        render(([code: "ok"] + map) as JSON)
    }

    void renderError() {
        renderCode("error")
    }

    void renderCode(String c) {
        render([code: c] as JSON)
    }
}
