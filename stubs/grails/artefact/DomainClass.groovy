/*
 * Stands in for what Grails' domain class plugin (not served) gives each domain class: its
 * "properties" are the persistent properties by name (not the id and version).
 */
package grails.artefact

class DomainClass {

    static void enhance(Class... classes) {
        classes.each { cls ->
            cls.metaClass.getProperties = { ->
                def entity = delegate
                entity.gormPersistentEntity.persistentProperties.collectEntries { [it.name, entity[it.name]] }
            }
        }
    }
}
