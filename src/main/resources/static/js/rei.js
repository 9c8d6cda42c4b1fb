// Shared helpers of the reimbursement pages: posting forms, rendering pageData as a table.
function post(url, data) {
    return fetch(url, {method: 'POST', body: new URLSearchParams(data)}).then(function (r) { return r.json(); });
}

// the form's filled fields, repeated names (a date range) kept
function formData(form) {
    var data = new URLSearchParams();
    new FormData(form).forEach(function (v, k) { if (v !== '') data.append(k, v); });
    return data;
}

// the fields of form as the JSON "data" parameter, beside its "sign" field
function postData(url, form) {
    var data = Object.fromEntries(formData(form)), sign = data.sign;
    delete data.sign;
    return post(url, sign ? {data: JSON.stringify(data), sign: sign} : {data: JSON.stringify(data)}).then(done);
}

function done(res) {
    alert(res.code === 0 ? '操作成功' : res.msg);
    if (window.reload) reload();
    return res;
}

// cols: [[title, key], ...]; actions(row): html of the row's buttons
function loadList(url, filter, table, cols, actions) {
    return post(url, formData(filter)).then(function (res) {
        if (res.code !== 0) return alert(res.msg);
        var html = '<tr>' + cols.map(function (c) { return '<th>' + c[0] + '</th>'; }).join('') + '<th>操作</th></tr>';
        res.data.list.forEach(function (row) {
            html += '<tr>' + cols.map(function (c) { return '<td>' + (row[c[1]] == null ? '' : row[c[1]]) + '</td>'; }).join('')
                + '<td>' + (actions ? actions(row) : '') + '</td></tr>';
        });
        table.innerHTML = html + '<tr><td colspan="' + (cols.length + 1) + '">共 ' + res.data.total + ' 条</td></tr>';
    });
}
