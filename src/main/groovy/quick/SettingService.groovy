package quick

/**
 * The program's settings, from application.groovy on the class path.
 */
class SettingService {

    Map settings = new ConfigSlurper().parse(SettingService.getResource("/application.groovy")).flatten()

    /**
     * The value of the dotted key, such as "sys.i18n", else the default; the file is read once, so
     * every value is cached.
     */
    def getSettingVal(String key, Boolean cached, defaultVal) {
        def val = settings[key]
        val != null ? val : defaultVal
    }
}
