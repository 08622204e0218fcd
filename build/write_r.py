"""Writes R.java for the app package with every symbol of aapt's R.txt, and one R.java per
library package holding only the symbols named in that AAR's own R.txt, with the final ids."""
import os, re, sys

r_txt, aar_root, out, app_pkg = sys.argv[1:5]
symbols = {}  # (type, name) -> (javatype, value)
order = []
for line in open(r_txt, encoding='utf-8'):
    m = re.match(r'(int(?:\[\])?) (\w+) (\w+) (.*)', line.strip())
    if m:
        symbols[(m.group(2), m.group(3))] = (m.group(1), m.group(4))
        order.append((m.group(2), m.group(3)))

# fix_res.py made core's android:lStar a local attr; core's code reads the android_ name.
if ('styleable', 'ColorStateListItem_lStar') in symbols:
    symbols[('styleable', 'ColorStateListItem_android_lStar')] = symbols[('styleable', 'ColorStateListItem_lStar')]

def write(pkg, keys):
    d = os.path.join(out, *pkg.split('.'))
    os.makedirs(d, exist_ok=True)
    by_type = {}
    for k in keys:
        by_type.setdefault(k[0], []).append(k[1])
    with open(os.path.join(d, 'R.java'), 'w', encoding='utf-8') as f:
        f.write('package %s;\n\npublic final class R {\n' % pkg)
        for t, names in by_type.items():
            f.write('    public static final class %s {\n' % t)
            for n in names:
                jt, v = symbols[(t, n)]
                f.write('        public static %s %s = %s;\n' % (jt, n, v.replace('{ ', '{').replace(' }', '}') if jt == 'int[]' else v))
            f.write('    }\n')
        f.write('}\n')

write(app_pkg, order)
done = {app_pkg}
for name in sorted(os.listdir(aar_root)):
    d = os.path.join(aar_root, name)
    man = os.path.join(d, 'AndroidManifest.xml')
    if not os.path.exists(man):
        continue
    pkg = re.search(r'package="([^"]+)"', open(man, encoding='utf-8').read()).group(1)
    rt = os.path.join(d, 'R.txt')
    keys = []
    if os.path.exists(rt):
        for line in open(rt, encoding='utf-8'):
            p = line.split()
            if len(p) >= 3 and (p[1], p[2]) in symbols:
                keys.append((p[1], p[2]))
    if pkg in done:
        continue
    done.add(pkg)
    write(pkg, keys)
