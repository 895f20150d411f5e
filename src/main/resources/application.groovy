// Settings of the program, read with ConfigSlurper; -Ddb.url, -Ddb.username, -Ddb.password and
// -Dserver.port override the defaults.
dataSource {
    url = System.getProperty("db.url", "jdbc:mariadb://localhost:3306/backend")
    username = System.getProperty("db.username", "backend")
    password = System.getProperty("db.password", "backend")
    driverClassName = "org.mariadb.jdbc.Driver"
    dbCreate = "update"
}
hibernate.dialect = "org.hibernate.dialect.MariaDB103Dialect"
server.port = Integer.getInteger("server.port", 8080)
sys.i18n = "en,zh"
