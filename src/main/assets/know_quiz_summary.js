// Quiz result summary, shared by know_quiz_summary.html and know_form.html (the quiz views load either).
// QuizView / QuizResultView call renderResultsOverview(nuggetBase64, resultBase64, number) once the page has
// loaded, and setImage(answer) with an image the page asked for through KnowJSInterface.loadImage({id, url}).
function summaryJson(s) {
  try { return s ? JSON.parse(decodeURIComponent(escape(atob(String(s).replace(/\s/g, ''))))) : {}; } catch (e) { return {}; }
}
function renderResultsOverview(nuggetB64, resultB64, extra) {
  var nugget = summaryJson(nuggetB64) || {}, result = summaryJson(resultB64) || {}, res = result.res || {};
  var box = document.getElementById('summary'), bridge = window.KnowJSInterface;
  box.innerHTML = '';
  var line = function (tag, text) { var e = document.createElement(tag); e.textContent = text; box.appendChild(e); return e; };
  line('h3', nugget.name || '');
  if (result.score != null) line('p', 'Score: ' + result.score);
  if (result.s) line('p', 'Result: ' + result.s);
  var qs = (nugget.payload && nugget.payload.questions) || [];
  qs.forEach(function (q, i) {
    var p = line('p', (i + 1) + '. ' + (q.text || q.title || '')), a = res[i] && res[i].r != null ? res[i].r : res[i];
    if (a != null) p.appendChild(document.createTextNode(' - ' + (typeof a === 'object' ? JSON.stringify(a) : a)));
    if (q.imageURL && bridge && typeof bridge.loadImage === 'function') {
      var img = document.createElement('img');
      img.id = 'img_' + i; img.width = 120; p.appendChild(img);
      bridge.loadImage(JSON.stringify({id: 'img_' + i, url: q.imageURL}));
    }
  });
}
function setImage(answer) {
  var r = typeof answer === 'string' ? JSON.parse(answer) : answer, img = r && document.getElementById(r.id);
  if (img) img.src = r.response;
}
