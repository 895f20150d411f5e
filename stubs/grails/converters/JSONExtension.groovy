/*
 * Stands in for the part of Grails that turns "value as JSON" into a grails.converters.JSON: a
 * Groovy extension module (stubs/META-INF/groovy) adding asType to maps.
 */
package grails.converters

import org.codehaus.groovy.runtime.DefaultGroovyMethods

class JSONExtension {

    static Object asType(Map self, Class type) {
        type == JSON ? new JSON(self) : DefaultGroovyMethods.asType(self, type)
    }
}
