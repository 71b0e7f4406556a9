#!/usr/bin/env python3
"""Mends obfuscated member calls on library / stand-in types in Java files, from javac's own errors
(so only calls whose receiver type javac knows are touched). Run from a worktree root:

    python3 tools/demangle.py path/in/src/main/java/A.java ...   (paths relative to src/main/java)

For each pass: the given files are staged into the build (build-excluded.txt is restored afterwards),
`mvn -B -o compile` runs, and every "cannot find symbol: method X(..)" whose location type and name are
in TABLE below gets X replaced by the real name at the reported position in src/main/java. Repeats
until a pass changes nothing (chains such as ref.K("a").K("b") need one pass per link).
Kotlin files are not handled (kotlinc does not report the receiver type). Decodes: NAMES.md.
"""
import os, re, subprocess, sys

DBQ = {  # Query, and DatabaseReference through inheritance
    'c': 'addListenerForSingleValueEvent', 'd': 'addValueEventListener', 'a': 'addChildEventListener',
    'w': 'removeEventListener', 'v': 'removeEventListener', 'q': 'keepSynced', 't': 'orderByChild',
    'u': 'orderByKey', 's': 'limitToLast', 'r': 'limitToFirst', 'C': 'startAt', 'z': 'startAt', 'y': 'startAfter',
    'h': 'endAt', 'e': 'endAt', 'l': 'equalTo', 'm': 'equalTo', 'o': 'getRef',
}
REF = dict(DBQ, K='child', N='push', L='getKey', O='removeValue', R='setValue', S='setValue', T='setValue',
           V='updateChildren', W='updateChildren')
TASK = {'s': 'getResult', 'r': 'getError', 'u': 'isCancelled', 'w': 'isFaulted', 'v': 'isCompleted',
        'i': 'continueWith', 'j': 'continueWith', 'x': 'onSuccess', 'l': 'continueWithTask', 'z': 'onSuccessTask',
        'isComplete': 'isCompleted', 'getException': 'getError'}
TCS = {'a': 'getTask', 'b': 'setCancelled', 'c': 'setError', 'd': 'setResult', 'f': 'trySetError', 'g': 'trySetResult',
       'setException': 'setError', 'trySetException': 'trySetError', 'setCanceled': 'setCancelled'}
TABLE = {
    'Query': DBQ, 'DatabaseReference': REF,
    'FirebaseDatabase': {'f': 'getReference', 'm': 'setPersistenceEnabled'},
    'DataSnapshot': {'h': 'getValue', 'i': 'getValue', 'f': 'getKey', 'd': 'getChildren', 'e': 'getChildrenCount',
                     'c': 'exists', 'b': 'child', 'g': 'getRef'},
    'DatabaseError': {'h': 'toException', 'g': 'getMessage', 'f': 'getCode'},
    'FirebaseApp': {'r': 'getOptions'},
    'FirebaseOptions': {'h': 'getStorageBucket'},
    'FirebaseAuth': {'g': 'getCurrentUser', 'n': 'signInWithCustomToken', 'o': 'signOut'},
    'FirebaseUser': {'N1': 'getUid'},
    'AuthResult': {'g0': 'getUser'},
    'GetTokenResult': {'c': 'getToken'},
    'FirebaseStorage': {'l': 'getReferenceFromUrl', 'm': 'setMaxUploadRetryTimeMillis'},
    'StorageReference': {'p': 'putBytes', 'q': 'putBytes', 's': 'putFile', 'n': 'getStorage'},
    'UploadTask': {'s': 'addOnProgressListener', 'r': 'addOnPausedListener'},
    'TaskSnapshot': {'b': 'getBytesTransferred', 'c': 'getTotalByteCount'},
    'Builder@com.google.firebase.storage.StorageMetadata': {'i': 'setCustomMetadata', 'a': 'build'},
    'Task@bolts': TASK,
    'TaskCompletionSource@bolts': TCS,
    'CancellationTokenSource@bolts': {'a': 'cancel', 'c': 'getToken'},
    'CancellationToken@bolts': {'a': 'isCancellationRequested', 'isCancelled': 'isCancellationRequested'},
}

ERR = re.compile(r'^\[ERROR\] (\S+?\.java):\[(\d+),(\d+)\] cannot find symbol\s*\n\[ERROR\]\s+symbol:\s+method (\w+)\(([^)]*)\)\s*\n\[ERROR\]\s+location:\s+(?:class|interface|variable \w+ of type)\s+([\w.$<>?, \[\]]+)', re.M)


def lookup(loc_type, name):
    t = re.sub(r'<.*', '', loc_type).strip()
    parts = t.split('.')
    sn = parts[-1]
    outer_pkg = '.'.join(parts[:-1])
    for key, table in TABLE.items():
        k, _, where = key.partition('@')
        if k == sn and (not where or outer_pkg == where or outer_pkg.startswith(where + '.')):
            if name in table:
                return table[name]
    return None


def main():
    files = [f[len('src/main/java/'):] if f.startswith('src/main/java/') else f for f in sys.argv[1:]]
    files = [f for f in files if f.endswith('.java')]
    if not files:
        print(__doc__)
        return
    staged = os.path.abspath('target/staged-src') + '/'
    original = open('build-excluded.txt').read()
    keep = [ln for ln in original.split('\n') if ln.strip() not in files]
    total = 0
    try:
        for it in range(int(os.environ.get("DEMANGLE_PASSES", "8"))):
            open('build-excluded.txt', 'w').write('\n'.join(keep))
            r = subprocess.run(['mvn', '-B', '-o', 'compile'], capture_output=True, text=True)
            out = r.stdout + r.stderr
            open('target/demangle-last.log', 'w').write(out)
            edits = {}
            for mo in ERR.finditer(out):
                path, line, col, name, _args, loc = mo.groups()
                if not path.startswith(staged):
                    continue
                real = lookup(loc, name)
                if real:
                    edits.setdefault(path[len(staged):], []).append((int(line), int(col), name, real))
            n = 0
            for rel, es in edits.items():
                p = os.path.join('src/main/java', rel)
                lines = open(p, encoding='utf-8', errors='surrogateescape').read().split('\n')
                for line, col, name, real in sorted(es, key=lambda e: (e[0], -e[1])):
                    ln = lines[line - 1]
                    i = col - 1  # javac's caret: the '.' of the member select (or the name itself)
                    mo = re.compile(r'\.?\s*' + re.escape(name) + r'\b').match(ln, i)
                    if not mo:
                        continue
                    j = ln.index(name, i)
                    lines[line - 1] = ln[:j] + real + ln[j + len(name):]
                    n += 1
                open(p, 'w', encoding='utf-8', errors='surrogateescape').write('\n'.join(lines))
            total += n
            print('pass', it, 'mended', n, 'calls', flush=True)
            if n == 0:
                break
    finally:
        open('build-excluded.txt', 'w').write(original)
    print('mended %d calls in all; build-excluded.txt restored' % total)


if __name__ == '__main__':
    main()
