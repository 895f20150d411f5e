<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Texts</title></head>
<body>
<h1>Texts</h1>
<table border="1">
    <thead><tr><th>Code</th><% columns2.each { %><th>${groovy.xml.XmlUtil.escapeXml(it.sTitle)}</th><% } %></tr></thead>
    <tbody id="rows"></tbody>
</table>
<script>
    var columns = ${columns};
    fetch("list?iDisplayStart=0&iDisplayLength=100").then(function (r) { return r.json(); }).then(function (page) {
        page.aaData.forEach(function (row) {
            var tr = document.getElementById("rows").insertRow();
            tr.insertCell().textContent = row.code;
            columns.forEach(function (c) {
                tr.insertCell().textContent = row[c.mData] == null ? "" : row[c.mData];
            });
        });
    });
</script>
</body>
</html>
