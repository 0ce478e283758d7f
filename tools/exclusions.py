#!/usr/bin/env python3
"""Rewrites excluded-sources.txt: the files of src/main/java that don't compile yet.

    python3 tools/exclusions.py [--all]

Compiles src/main/java and stubs/ the way the pom does (kotlinc over every file, then javac with
-proc:none), drops each file that has an error, and repeats until both compilers pass; the files
(paths relative to src/main/java or stubs/; the pom applies the list to both)
dropped, and those that were excluded before (unless --all tries every file again), are written to
excluded-sources.txt, one path a line ('?' for '$', which Ant would read as an escape). Runs 'mvn process-sources' first for the class path.
"""
import os, re, shutil, subprocess, sys

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
SRC, STUBS = os.path.join(ROOT, 'src/main/java'), os.path.join(ROOT, 'stubs')
LIST = os.path.join(ROOT, 'excluded-sources.txt')
WORK = os.path.join(ROOT, 'target/exclusions')
M2 = os.path.expanduser('~/.m2/repository')
KOTLIN = '2.4.21'


def files_under(top):
    out = []
    for d, _, names in os.walk(top):
        out += [os.path.relpath(os.path.join(d, n), top) for n in names if n.endswith(('.java', '.kt'))]
    return sorted(out)


def kotlin_compiler_cp():
    jars = [('org/jetbrains/kotlin', a, KOTLIN) for a in
            ('kotlin-compiler-embeddable', 'kotlin-stdlib', 'kotlin-script-runtime', 'kotlin-daemon-embeddable',
             'kotlin-build-tools-api')]
    jars += [('org/jetbrains/kotlin', 'kotlin-reflect', '1.6.10'),
             ('org/jetbrains/kotlinx', 'kotlinx-coroutines-core-jvm', '1.8.0'),
             ('org/jetbrains/intellij/deps', 'trove4j', '1.0.20200330'),
             ('org/jetbrains', 'annotations', '13.0')]
    return ':'.join(f'{M2}/{g}/{a}/{v}/{a}-{v}.jar' for g, a, v in jars)


def run(cmd, log):
    with open(log, 'w') as f:
        return subprocess.run(cmd, stdout=f, stderr=subprocess.STDOUT, cwd=ROOT).returncode


def main():
    everything = ['src/main/java/' + f for f in files_under(SRC)]
    def repo_path(rel):  # a line of the list names a file of src/main/java or of stubs/
        return ('src/main/java/' if os.path.exists(os.path.join(SRC, rel)) else 'stubs/') + rel
    excluded = set() if '--all' in sys.argv or not os.path.exists(LIST) else \
        {repo_path(l.strip().replace('?', '$')) for l in open(LIST) if l.strip() and not l.startswith('#')}
    stubs = ['stubs/' + f for f in files_under(STUBS)] if os.path.isdir(STUBS) else []
    subprocess.run(['mvn', '-B', '-q', 'clean', 'process-sources'], cwd=ROOT, check=True)
    subprocess.run(['mvn', '-B', '-q', 'dependency:build-classpath', '-Dmdep.outputFile=' + WORK + '/cp.txt'],
                   cwd=ROOT, check=True)
    cp = open(WORK + '/cp.txt').read().strip() + ':' + os.path.join(ROOT, 'target/classes')
    round_ = 0
    while True:
        round_ += 1
        live = [f for f in everything + stubs if f not in excluded]
        src = os.path.join(WORK, 'src')
        shutil.rmtree(src, ignore_errors=True)
        for f in live:
            rel = f.split('/', 3)[3] if f.startswith('src/') else f.split('/', 1)[1]
            os.makedirs(os.path.dirname(os.path.join(src, rel)), exist_ok=True)
            shutil.copy(os.path.join(ROOT, f), os.path.join(src, rel))
        back = {os.path.join(src, f.split('/', 3)[3] if f.startswith('src/') else f.split('/', 1)[1]): f for f in live}
        kt_out, java_out = os.path.join(WORK, 'kt'), os.path.join(WORK, 'java')
        for d in (kt_out, java_out):
            shutil.rmtree(d, ignore_errors=True)
            os.makedirs(d)
        kt_log = os.path.join(WORK, f'kotlinc-{round_}.log')
        rc = run(['java', '-Xmx8g', '-Xss8m', '-cp', kotlin_compiler_cp(), 'org.jetbrains.kotlin.cli.jvm.K2JVMCompiler',
                  '-d', kt_out, '-cp', cp, '-jvm-target', '17', '-no-stdlib', '-no-reflect', '-nowarn',
                  '-Xnullability-annotations=@android.annotation:warn', src], kt_log)
        bad = {back[p] for p in (os.path.join(ROOT, f) for f in
               re.findall(r'^(?:e: )?(?:file://)?(\S+?\.kt):\d+:\d+:? error', open(kt_log).read(), re.M)) if p in back}
        if rc != 0 and not bad:
            sys.exit('kotlinc failed with no file to blame: ' + kt_log)
        step = 'kotlinc'
        if not bad:
            java = [p for p in back if p.endswith('.java')]
            with open(os.path.join(WORK, 'java-files.txt'), 'w') as f:
                f.write('\n'.join(java))
            java_log = os.path.join(WORK, f'javac-{round_}.log')
            os.makedirs(os.path.join(WORK, 'empty'), exist_ok=True)
            rc = run(['javac', '-J-Xmx8g', '-J-Xss8m', '-proc:none', '-nowarn', '-encoding', 'UTF-8', '--release', '17',
                      '-Xmaxerrs', '100000', '-d', java_out, '-sourcepath', os.path.join(WORK, 'empty'),
                      '-cp', cp + ':' + kt_out, '@' + os.path.join(WORK, 'java-files.txt')], java_log)
            bad = {back[p] for p in re.findall(r'^(/\S+?\.java):\d+: error:', open(java_log).read(), re.M)
                   if p in back}
            if rc != 0 and not bad:
                sys.exit('javac failed with no file to blame: ' + java_log)
            step = 'javac'
        print(f'round {round_}: {step} excludes {len(bad)}, {len(live) - len(bad)} files compile',
              flush=True)
        if not bad:
            break
        excluded |= bad
    with open(LIST, 'w') as f:
        f.write('# src/main/java and stubs/ files left out of the build: they do not compile yet (README). Written by'
                ' tools/exclusions.py; Ant patterns, so ? stands for $\n')
        f.write(''.join((p.split('/', 3)[3] if p.startswith('src/') else p.split('/', 1)[1]).replace('$', '?') + '\n'
                        for p in sorted(excluded)))


if __name__ == '__main__':
    main()
