/*
 * Stands in for grails.converters.JSON of Grails (grails-plugin-converters, not served): "map as JSON"
 * makes one (see JSONExtension), and its toString() is the JSON text. Maps, lists, strings,
 * numbers, booleans, dates and null render as JSON; anything else as its toString().
 */
package grails.converters

import groovy.json.JsonOutput

class JSON {

    Object target

    JSON(Object target) {
        this.target = target
    }

    static Object plain(value) {
        switch (value) {
            case null:
            case String:
            case Number:
            case Boolean:
            case Date:
                return value
            case Map:
                return value.collectEntries { k, v -> [(String.valueOf(k)): plain(v)] }
            case Collection:
                return value.collect { plain(it) }
            default:
                return value.toString()
        }
    }

    @Override
    String toString() {
        JsonOutput.toJson(plain(target))
    }
}
