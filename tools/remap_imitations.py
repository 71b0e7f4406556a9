#!/usr/bin/env python3
"""Points the callers of library-imitation types at the one real type (see NAMES.md, "Type
mapping"). Run from a worktree root: rewrites src/main/java in place (all files, in the build or not).
Idempotent. Only touches: import lines, qualified names, the simple names the removed imports brought
in, and a few unambiguous static members (Task.e( -> Task.callInBackground(, ServerValue.a -> TIMESTAMP ...).
Usage: python3 tools/remap_imitations.py [files...]   (default: every .java/.kt under src/main/java)
"""
import os, re, sys

SRC = 'src/main/java'

MAP = {}
def m(real, *olds):
    for o in olds:
        MAP[o] = real

# --- tasks: Bolts
m('bolts.Task', 'tasks.LocationTask', 'tasks.ResultTask', 'tasks.Task', 'tasks.Task2', 'Tasks.Task2', 'app.tasks.Task2', 'async.Task2', 'async.AsyncResult',
  'B5.Task', 'B5.Task2', 'B5.f_2', 'w3.f_2')
m('bolts.Continuation', 'tasks.Continuation', 'tasks.Continuation2', 'Tasks.Continuation2', 'app.tasks.Continuation2',
  'async.Continuation2', 'tasks.TaskContinuation', 'B5.Continuation', 'B5.e_2', 'w3.e_2')
m('bolts.TaskCompletionSource', 'tasks.TaskCompletionSource', 'tasks.TaskCompletionSource2', 'async.TaskCompletionSource2',
  'app.tasks.TaskCompletionSource2', 'Tasks.TaskSource', 'com.renrirel.knownuggetssdk.TaskSource', 'tasks.LocationTaskSource',
  'B5.g_2', 'tasks.ResultTaskSource', 'tasks.TaskCompleter')
m('bolts.CancellationTokenSource', 'tasks.CancellationSource', 'B5.d_2', 'w3.g_2')
m('bolts.CancellationToken', 'tasks.CancellationToken', 'Tasks.CancellationToken', 'async.CancelCheck', 'Tasks.CancelCheck', 'B5.c_2')

# --- Firebase Realtime Database (stand-in)
DB = 'com.google.firebase.database.'
for p in ['database', 'Mb', 'app.database', 'dbcallbacks', 'dbevents', 'events', 'firebase', 'firebasedb', 'listeners',
          'realtime', 'realtimedb']:
    m(DB + 'DatabaseError', p + '.DatabaseError')
    m(DB + 'ValueEventListener', p + '.ValueEventListener')
    m(DB + 'ChildEventListener', p + '.ChildEventListener')
m(DB + 'ChildEventListener', 'database.ChildListener', 'Mb.a_2')
m(DB + 'ValueEventListener', 'realtimedb.ValueChangeListener')
m(DB + 'DatabaseError', 'realtimedb.DbError')
m(DB + 'DatabaseError', 'Mb.b_2', 'com.renrirel.knownuggetssdk.DatabaseErrorInfo',
  'com.renrirel.knownuggetssdk.DatabaseCallbacks.DatabaseErrorInfo')
m(DB + 'ValueEventListener', 'Mb.i_2', 'com.renrirel.knownuggetssdk.ValueListener',
  'com.renrirel.knownuggetssdk.DatabaseCallbacks.ValueListener')
m(DB + 'ServerValue', 'database.ServerValue', 'Mb.ServerValue', 'Mb.g_2', 'firebasedb.ServerValue', 'realtimedb.ServerValue',
  'server.ServerValue', 'com.renrirel.knownuggetssdk.ServerValues', 'realtimedb.ServerValues',
  'com.renrirel.knownuggetssdk.DatabaseCallbacks.ServerValue', 'com.renrirel.knownuggetssdk.DatabaseCallbacks.ServerValues')
m(DB + 'DataSnapshot', DB + 'a_2')
m(DB + 'DatabaseReference.CompletionListener', DB + 'b_2.d_2')
m(DB + 'DatabaseReference', DB + 'b_2')
m(DB + 'FirebaseDatabase', DB + 'c_2')
m(DB + 'Query', DB + 'g_2')
# --- Firebase common / storage / crashlytics
m('com.google.firebase.FirebaseOptions', 'com.google.firebase.m_2')
m('com.google.firebase.storage.FirebaseStorage', 'com.google.firebase.storage.c_2')
m('com.google.firebase.storage.StorageReference', 'com.google.firebase.storage.i_2')
m('com.google.firebase.storage.UploadTask.TaskSnapshot', 'com.google.firebase.storage.E_2.b_2', 'com.google.firebase.storage.e0_2.b_2')
m('com.google.firebase.storage.UploadTask', 'com.google.firebase.storage.E_2', 'com.google.firebase.storage.e0_2')
m('com.google.firebase.crashlytics.CustomKeysAndValues.Builder', 'com.google.firebase.crashlytics.a_2.a_3')
m('com.google.firebase.crashlytics.CustomKeysAndValues', 'com.google.firebase.crashlytics.a_2')
# --- EventBus
m('org.greenrobot.eventbus.EventBus', 'eventbus.AppEventBus', 'eventbus.EventBus', 'bg.c_2', 'bg.EventBus')
m('org.greenrobot.eventbus.Subscribe', 'eventbus.Subscribe', 'eventbus.OnEvent', 'bg.l_2')
# --- ExoPlayer 2.14.2
EXO = 'com.google.android.exoplayer2.'
m(EXO + 'util.Util', 'C9.M_2', 'se.l0_2')
m(EXO + 'source.ProgressiveMediaSource.Factory', 'h9.F_2.b_2', 'xd.f0_2.b_2')
m(EXO + 'source.ProgressiveMediaSource', 'h9.F_2', 'xd.f0_2')
m(EXO + 'source.MediaSource', 'h9.s_2', 'xd.s_2')
m(EXO + 'Player', EXO + 'l0_2')
m(EXO + 'ExoPlayer.Builder', EXO + 'k_2.b_2')
m(EXO + 'ExoPlayer', EXO + 'k_2')
m(EXO + 'SimpleExoPlayer.Builder', EXO + 'q0_2.a_2')
m(EXO + 'SimpleExoPlayer', EXO + 'q0_2')
m(EXO + 'MediaItem', EXO + 'Y_2')
m(EXO + 'Format', EXO + 'V_2')
m(EXO + 'upstream.DefaultDataSourceFactory', EXO + 'upstream.d_2', 'yc.d_2')
m(EXO + 'upstream.DefaultHttpDataSource.Factory', EXO + 'upstream.e_2.b_2')
m(EXO + 'upstream.DataSource.Factory', EXO + 'upstream.a_2.a_3')
m(EXO + 'upstream.cache.CacheDataSource.Factory', EXO + 'upstream.cache.a_2.c_2')
m(EXO + 'database.ExoDatabaseProvider', 'com.renrirel.knownuggetssdk.utils.L8.b_2', 'L8.b_2')
# --- Fresco 3.1.3
m('com.facebook.drawee.drawable.ScalingUtils.ScaleType', 'N6.q_2')
m('com.facebook.drawee.generic.GenericDraweeHierarchy', 'O6.a_2')
m('com.facebook.drawee.backends.pipeline.Fresco', 'G6.d_2')
m('com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder', 'G6.f_2')
m('com.facebook.drawee.controller.ControllerListener', 'K6.d_2')
m('com.facebook.common.executors.CallerThreadExecutor', 'com.facebook.common.executors.a_2')
m('com.facebook.imagepipeline.image.ImageInfo', 'com.facebook.imagepipeline.image.k_2')
# --- AndroidX / Material / kotlinx
m('androidx.appcompat.app.AlertDialog', 'androidx.appcompat.app.c_2')
m('androidx.recyclerview.widget.DividerItemDecoration', 'androidx.recyclerview.widget.d_2')
m('com.google.android.material.bottomsheet.BottomSheetDialog', 's3.a_2')
m('androidx.core.util.Pair', 'f4.c_2')
m('kotlinx.coroutines.Dispatchers', 'zf.c0_2')
m('kotlinx.coroutines.flow.StateFlow', 'Cf.J_2')

# per-file exceptions: B5.d_2 is a completion source in ScormActivity
EXCEPT = {'com/renrirel/knownuggetssdk/activities/nuggetDetail/ScormActivity.java': {'B5.d_2': 'bolts.TaskCompletionSource'}}

# static members that are unambiguous once the class is the real one (applied to text after remapping)
STATIC = [
    (r'\b(Task)\.e\(', r'\1.callInBackground('), (r'\b(Task)\.k\b(?!\s*\()', r'\1.UI_THREAD_EXECUTOR'),
    (r'\b(Task)\.EXECUTOR\b', r'\1.UI_THREAD_EXECUTOR'), (r'\b(Task)\.H\(', r'\1.whenAllResult('),
    (r'\b(Task)\.whenAllSuccess\(', r'\1.whenAllResult('),
    (r'\b(ServerValue)\.(a|timestamp)\b(?!\s*\()', r'\1.TIMESTAMP'),
    (r'\b(FirebaseDatabase)\.d\(', r'\1.getInstance('), (r'\b(FirebaseStorage)\.f\(', r'\1.getInstance('),
    (r'\b(FirebaseApp)\.p\(', r'\1.getInstance('),
    (r'\b(Util)\.(k0|d0)\(', r'\1.getUserAgent('), (r'\b(MediaItem)\.d\(', r'\1.fromUri('),
    (r'\b(CallerThreadExecutor)\.a\(\)', r'\1.getInstance()'),
    (r'\b(DatabaseReference)\.d_2\b', r'\1.CompletionListener'), (r'\b(UploadTask)\.b_2\b', r'\1.TaskSnapshot'),
    (r'\b(CustomKeysAndValues)\.a_3\b', r'\1.Builder'), (r'\b(ProgressiveMediaSource)\.b_2\b', r'\1.Factory'),
    (r'\b(SimpleExoPlayer)\.a_2\b', r'\1.Builder'), (r'\b(ExoPlayer)\.b_2\b', r'\1.Builder'),
    (r'\b(CacheDataSource)\.c_2\b', r'\1.Factory'),
]

IMPORT_RE = re.compile(r'^import[ \t]+([\w.]+)[ \t]*;?[ \t]*$', re.M)
PKG_RE = re.compile(r'^package\s+([\w.]+)', re.M)


def exists_in_tree(fqn):
    base = os.path.join(SRC, *fqn.split('.'))
    return os.path.exists(base + '.java') or os.path.exists(base + '.kt')


def simple(fqn):
    return fqn.rsplit('.', 1)[-1]


def rewrite(path):
    rel = os.path.relpath(path, SRC)
    s = open(path, encoding='utf-8', errors='surrogateescape').read()
    orig = s
    mp = dict(MAP)
    mp.update(EXCEPT.get(rel, {}))
    mp = {k: v for k, v in mp.items() if not exists_in_tree(k)}
    pm = PKG_RE.search(s)
    pkg = pm.group(1) if pm else ''
    is_kt = path.endswith('.kt')

    # 1. fully qualified names written inline (longest first), not in import lines
    for old in sorted(mp, key=len, reverse=True):
        if '.' not in old:
            continue
        pat = re.compile(r'(?<![\w.])' + re.escape(old) + r'\b')
        lines = s.split('\n')
        for i, ln in enumerate(lines):
            if ln.startswith('import ') or ln.startswith('package '):
                continue
            lines[i] = pat.sub(mp[old], ln)
        s = '\n'.join(lines)

    # 2. imports of imitation types -> simple name renames
    renames = {}  # old simple -> real fqn
    def imp_sub(mo):
        fqn = mo.group(1)
        if fqn in mp:
            renames[simple(fqn)] = mp[fqn]
            return '\x00DROP\x00'
        return mo.group(0)
    s = IMPORT_RE.sub(imp_sub, s)
    # same-package imitations used by simple name, and nested imitations (Outer.Inner) whose outer
    # class is imported or in the same package (e.g. DatabaseCallbacks.ValueListener)
    kept_imports = set(IMPORT_RE.findall(s))
    outers = set()
    for old, real in mp.items():
        if old.rsplit('.', 1)[0] == pkg:
            sn = simple(old)
            if re.search(r'(?<![\w.])' + re.escape(sn) + r'\b', s):
                renames.setdefault(sn, real)
        parts = old.split('.')
        outer = '.'.join(parts[:-1])
        if len(parts) >= 3 and parts[-2][:1].isupper() and (outer in kept_imports or '.'.join(parts[:-2]) == pkg):
            q = parts[-2] + '.' + parts[-1]
            if re.search(r'(?<![\w.])' + re.escape(q) + r'\b', s):
                renames.setdefault(q, real)
                if not exists_in_tree(outer):
                    outers.add(outer)
    for old_sn in renames:
        if '.' not in old_sn and old_sn in {simple(f) for f in kept_imports}:
            print('WARNING %s: %s is also imported from elsewhere; check by hand' % (rel, old_sn), file=sys.stderr)

    # 3. decide for each real type: import + simple name, or the qualified name when the simple name is taken
    imported = {simple(f): f for f in IMPORT_RE.findall(s)}
    declared = set(re.findall(r'\b(?:class|interface|enum|object)\s+(\w+)', s))
    pkg_dir = os.path.dirname(path)
    add_imports = []
    for old_sn, real in renames.items():
        real_sn = simple(real)
        nested = real.split('.')[-2][:1].isupper()
        taken = (imported.get(real_sn, real) != real) or real_sn in declared or \
            os.path.exists(os.path.join(pkg_dir, real_sn + '.java')) or os.path.exists(os.path.join(pkg_dir, real_sn + '.kt')) or \
            any(r != real and simple(r) == real_sn for r in renames.values())
        if nested:
            target = real.rsplit('.', 2)[-2] + '.' + real_sn
            outer = real.rsplit('.', 1)[0]
            if imported.get(simple(outer), outer) != outer:
                target = real
            elif simple(outer) not in imported:
                add_imports.append(outer)
                imported[simple(outer)] = outer
        elif taken:
            target = real
        else:
            target = real_sn
            if real_sn not in imported:
                add_imports.append(real)
                imported[real_sn] = real
        if old_sn != target:
            lines = s.split('\n')
            pat = re.compile(r'(?<![\w.$])' + re.escape(old_sn) + r'\b')
            for i, ln in enumerate(lines):
                if ln.startswith('import ') or ln.startswith('package '):
                    continue
                lines[i] = pat.sub(target, ln)
            s = '\n'.join(lines)

    # a missing outer class whose nested imitations were all replaced loses its import
    for outer in outers:
        if not re.search(r'(?<![\w.])' + re.escape(simple(outer)) + r'\b', '\n'.join(l for l in s.split('\n') if not l.startswith('import '))):
            s = re.sub(r'^import\s+' + re.escape(outer) + r'\s*;?[ \t]*\n', '', s, flags=re.M)

    # 4. imports: the dropped lines become the new ones (first drop position), others removed
    newimps = ''.join('import %s%s\n' % (f, '' if is_kt else ';') for f in sorted(set(add_imports)))
    if '\x00DROP\x00' in s:
        s = s.replace('\x00DROP\x00', newimps.rstrip('\n') if newimps else '\x00GONE\x00', 1)
        s = s.replace('\x00DROP\x00\n', '').replace('\x00DROP\x00', '')
        s = s.replace('\x00GONE\x00\n', '').replace('\x00GONE\x00', '')
    elif newimps:
        mo = IMPORT_RE.search(s) or PKG_RE.search(s)
        if mo:
            at = s.index('\n', mo.start()) + 1
            if not IMPORT_RE.search(s):
                newimps = '\n' + newimps
            s = s[:at] + newimps + s[at:]
        else:
            s = newimps + s

    # 5. unambiguous static members
    if s != orig:
        for pat, rep in STATIC:
            s = re.sub(pat, rep, s)
    if s != orig:
        open(path, 'w', encoding='utf-8', errors='surrogateescape').write(s)
        return True
    return False


def main():
    files = sys.argv[1:]
    if not files:
        for d, _, fs in os.walk(SRC):
            for f in fs:
                if f.endswith('.java') or f.endswith('.kt'):
                    files.append(os.path.join(d, f))
    changed = [f for f in sorted(files) if rewrite(f)]
    print('rewrote %d files' % len(changed))
    for f in changed:
        print('  ' + os.path.relpath(f, SRC))


if __name__ == '__main__':
    main()
