<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Handles</title></head>
<body>
<h1>Handles</h1>
<p><a href="add_page">Add</a></p>
<table border="1">
    <thead><tr><th>Id</th><th>Name</th><th>Url</th><th>Status</th><th>Cron</th><th>Next fire time</th><th></th></tr></thead>
    <tbody id="rows"></tbody>
</table>
<script>
    fetch("list?iDisplayStart=0&iDisplayLength=100").then(function (r) { return r.json(); }).then(function (page) {
        page.aaData.forEach(function (h) {
            var tr = document.getElementById("rows").insertRow();
            [h.id, h.name, h.url, h.status, h.cron, h.nextFireTime].forEach(function (v) {
                tr.insertCell().textContent = v == null ? "" : v;
            });
            var a = document.createElement("a");
            a.href = "update_page?id=" + h.id;
            a.textContent = "Edit";
            tr.insertCell().appendChild(a);
        });
    });
</script>
</body>
</html>
