<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Add handle</title></head>
<body>
<h1>Add handle</h1>
<form method="post" action="add">
    <p><label>Name <input name="name"></label></p>
    <p><label>Url <input name="url"></label></p>
    <p><button type="submit">Save</button></p>
</form>
</body>
</html>
