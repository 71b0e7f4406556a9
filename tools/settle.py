#!/usr/bin/env python3
"""Run from a worktree root: compiles (mvn -B -o compile) and, while it fails, adds each file with an
error to build-excluded.txt, until the build is green. Prints what it had to exclude. Use after taking
lines out of build-excluded.txt: what does not compile yet goes back in. Check its output: a file that
was in the build before must not end up excluded (mend what broke it instead)."""
import re, subprocess, os, sys
staged = os.path.abspath('target/staged-src') + '/'
added = []
for it in range(30):
    r = subprocess.run(['mvn', '-B', '-o', 'compile'], capture_output=True, text=True)
    out = r.stdout + r.stderr
    open('target/settle-last.log', 'w').write(out)
    bad = set(re.findall(r'^\[ERROR\] file://(\S+?\.kt):\d+', out, re.M)) | set(re.findall(r'^\[ERROR\] (\S+?\.java):\[\d+', out, re.M))
    rel = sorted({b[len(staged):] for b in bad if b.startswith(staged)})
    print('pass', it, 'rc', r.returncode, 'files with errors', len(rel), flush=True)
    if r.returncode == 0:
        break
    if not rel:
        print(out[-4000:]); sys.exit(1)
    with open('build-excluded.txt', 'a') as f:
        for x in rel:
            f.write(x + '\n'); added.append(x)
print('re-excluded:', *added, sep='\n  ')
