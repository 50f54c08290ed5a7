// Backup page of NightShooting (served by NgtShtDatalist.MyServer).
// The page sets the globals stidx and edidx (first and last item index on this page);
// item i has the checkbox named "image" + i whose value is i.

// Sends a request and calls done(response) on status 200, fail(message) otherwise.
function request(method, url, body, type, done, fail, progress) {
    var xhr = new XMLHttpRequest();
    xhr.open(method, url, true);
    xhr.responseType = type;
    xhr.onload = function () {
        if (xhr.status == 200) {
            done(xhr.response);
        } else {
            fail(url + " : " + xhr.status);
        }
    };
    xhr.onerror = function () {
        fail(url + " : no response");
    };
    if (progress) {
        (method == "POST" ? xhr.upload : xhr).onprogress = function (e) {
            progress(e.loaded);
        };
    }
    xhr.send(body);
}

function showCover(on) {
    document.getElementById("cover").style.display = on ? "block" : "none";
}

function setProgress(msg, tfr) {
    document.getElementById("progmsg").textContent = msg;
    document.getElementById("tfrmsg").textContent = tfr;
}

function kbytes(n) {
    return Math.round(n / 1024) + " KB";
}

function checkbox(i) {
    return document.getElementsByName("image" + i)[0];
}

function selectAll(flag) {
    for (var i = stidx; i <= edidx; i++) {
        var box = checkbox(i);
        if (box) {
            box.checked = flag;
        }
    }
}

function clickedPhoto(name) {
    var box = document.getElementsByName(name)[0];
    if (box) {
        box.checked = !box.checked;
    }
}

// Hands a downloaded file to the browser under its own name.
function saveFile(blob, name) {
    var a = document.createElement("a");
    a.href = URL.createObjectURL(blob);
    a.download = name;
    document.body.appendChild(a);
    a.click();
    setTimeout(function () {
        URL.revokeObjectURL(a.href);
        document.body.removeChild(a);
    }, 1000);
}

// The server packs each checked item (/download?dl=N answers the file name), then sends it (GET /name).
function download() {
    var items = [];
    for (var i = stidx; i <= edidx; i++) {
        var box = checkbox(i);
        if (box && box.checked) {
            items.push(box.value);
        }
    }
    if (items.length == 0) {
        return;
    }
    var failed = [];
    var finish = function () {
        if (failed.length > 0) {
            setProgress("Failed: " + failed.join(", "), "");
            setTimeout(function () { showCover(false); }, 3000);
        } else {
            showCover(false);
        }
    };
    var next = function (k) {
        if (k >= items.length) {
            finish();
            return;
        }
        var skip = function (msg) {
            failed.push(msg);
            next(k + 1);
        };
        setProgress("Download " + (k + 1) + " / " + items.length, "");
        request("GET", "/download?dl=" + items[k], null, "text", function (name) {
            if (!name) {
                skip("item " + items[k]);
                return;
            }
            request("GET", "/" + name, null, "blob", function (blob) {
                saveFile(blob, name);
                next(k + 1);
            }, skip, function (n) {
                setProgress("Download " + (k + 1) + " / " + items.length, name + " " + kbytes(n));
            });
        }, skip);
    };
    showCover(true);
    setProgress("Preparing...", "");
    request("GET", "/prepare-download", null, "text", function () {
        next(0);
    }, function (msg) {
        failed.push(msg);
        finish();
    });
}

// Sends each chosen .rns file in the form field "upfile", then has the app rescan and reloads the page.
function upload() {
    var input = document.createElement("input");
    input.type = "file";
    input.multiple = true;
    input.accept = ".rns,.zip";
    input.onchange = function () {
        var files = input.files;
        if (!files || files.length == 0) {
            return;
        }
        var failed = [];
        var next = function (k) {
            if (k >= files.length) {
                setProgress("Updating the list...", failed.length > 0 ? "Failed: " + failed.join(", ") : "");
                request("GET", "/reflesh", null, "text", function () {
                    location.reload();
                }, function () {
                    location.reload();
                });
                return;
            }
            var file = files[k];
            var skip = function () {
                failed.push(file.name);
                next(k + 1);
            };
            setProgress("Upload " + (k + 1) + " / " + files.length, file.name);
            request("POST", "/prepare-upload", null, "text", function () {
                var form = new FormData();
                form.append("upfile", file);
                request("POST", "/upload", form, "text", function (name) {
                    if (!name) {
                        failed.push(file.name);
                    }
                    next(k + 1);
                }, skip, function (n) {
                    setProgress("Upload " + (k + 1) + " / " + files.length, file.name + " " + kbytes(n));
                });
            }, skip);
        };
        showCover(true);
        next(0);
    };
    input.click();
}
