<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Edit handle</title></head>
<body>
<h1>Edit handle</h1>
<form method="post" action="update">
    <input type="hidden" name="id" value="${groovy.xml.XmlUtil.escapeXml(params.id)}">
    <p><label>Name <input name="name" value="${groovy.xml.XmlUtil.escapeXml(entity.name)}"></label></p>
    <p><label>Url <input name="url" value="${groovy.xml.XmlUtil.escapeXml(entity.url)}"></label></p>
    <p><button type="submit">Save</button></p>
</form>
</body>
</html>
