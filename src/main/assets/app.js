// Joins the editor page to the native jobs of the WelrenorNative bridge and answers its callbacks.
const bridge = window.WelrenorNative;
const $ = (id) => document.getElementById(id);
const showStatus = (message) => { $('status').textContent = message; };
let fullscreen = false;
let soundtrack = null;
let positionTimer = 0;

$('read').onclick = () => {
  const passages = $('story').value.split('\n').map((passage) => passage.trim()).filter(Boolean);
  bridge.readPassages(JSON.stringify(passages), $('voice').value, 1, 1);
};
$('stop-reading').onclick = () => bridge.stopReading();
$('voices').onclick = () => bridge.requestVoices();
window.welrenorVoiceCatalog = (voices) => {
  $('voice').replaceChildren(new Option('Default voice', ''));
  for (const voice of voices) {
    $('voice').add(new Option(`${voice.name} (${voice.lang})`, voice.id, voice.primary, voice.primary));
  }
};

$('import').onchange = () => { $('imported').textContent = $('import').files[0]?.name ?? ''; };
$('export').onclick = () => {
  const name = $('project').value.trim() || 'Untitled';
  bridge.exportProject(JSON.stringify({ name, text: $('story').value }), `${name}.json`);
};

function showPosition() {
  const position = soundtrack ? bridge.motionPosition(soundtrack) : -1;
  $('position').textContent = position < 0 ? '' : `${Math.floor(position / 1000)} s`;
}
function soundtrackStopped() {
  soundtrack = null;
  clearInterval(positionTimer);
  $('position').textContent = 'Stopped';
}
$('play').onclick = () => {
  const file = $('soundtrack').files[0];
  if (!file) return showStatus('Choose a soundtrack first.');
  const reader = new FileReader();
  reader.onload = () => {
    soundtrack = `soundtrack-${Date.now()}`;
    bridge.startMotionAudio(soundtrack, file.name, reader.result, 0, 0, Number($('volume').value));
    clearInterval(positionTimer);
    positionTimer = setInterval(showPosition, 1000);
  };
  reader.readAsDataURL(file);
};
$('stop-sound').onclick = () => {
  if (soundtrack) bridge.stopMotionAudio(soundtrack);
  soundtrackStopped();
};
$('volume').oninput = () => { if (soundtrack) bridge.motionVolume(soundtrack, Number($('volume').value)); };
window.welrenorMotionStopped = (id, message) => {
  if (id === soundtrack) soundtrackStopped();
  if (message) showStatus(message);
};

function setFullscreen(active) {
  fullscreen = active;
  bridge.motionFullscreen(active);
}
$('fullscreen').onclick = () => setFullscreen(!fullscreen);
$('pip').onclick = () => {
  if (!bridge.popMotion()) showStatus('Picture-in-picture is not available on this device.');
};
window.welrenorPipChanged = (active) => { $('pip-state').textContent = active ? 'Picture-in-picture on' : ''; };

$('sign-in').onclick = () => {
  const project = $('project-address').value.trim().replace(/\/+$/, '');
  bridge.openProvider(`${project}/auth/v1/authorize?provider=${encodeURIComponent($('provider').value.trim())}`);
};

window.welrenorExportResult = showStatus;
window.welrenorBack = () => {
  if (!fullscreen) return false;
  setFullscreen(false);
  return true;
};
