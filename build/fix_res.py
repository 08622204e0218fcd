"""Copies each AAR's res/ into a work folder in a form Debian's aapt (aapt1, API 29) links:
drops API 30+ qualified folders, inlines <macro>s, turns <id> into <item type="id">, forward
@id/ into @+id/, drops format= on android: attrs and duplicate attrs in styleables, writes
percent dimens as fractions, moves inline <aapt:attr> children into files of their own and
makes core's android:lStar a local attr."""
import os, re, sys, shutil
from xml.dom import minidom

src_root, out_root = sys.argv[1], sys.argv[2]
macros = {}
for name in sorted(os.listdir(src_root)):
    res = os.path.join(src_root, name, 'res')
    for dirpath, _, files in os.walk(res):
        for f in files:
            if f.endswith('.xml'):
                text = open(os.path.join(dirpath, f), encoding='utf-8').read()
                for m in re.finditer(r'<macro name="([^"]+)">(.*?)</macro>', text, re.S):
                    macros[m.group(1)] = m.group(2).strip()

def fix_styleables(text):
    def one(m):
        seen, out = set(), []
        for line in m.group(0).split('\n'):
            a = re.search(r'<attr\b[^>]*\bname="([^"]+)"', line)
            if a and '/>' in line:
                if a.group(1) in seen:
                    continue
                seen.add(a.group(1))
                if a.group(1).startswith('android:'):
                    line = re.sub(r'\s+format="[^"]*"', '', line)
            out.append(line)
        return '\n'.join(out)
    return re.sub(r'<declare-styleable.*?</declare-styleable>', one, text, flags=re.S)

def split_aapt_attrs(path, outdir, base):
    doc = minidom.parse(path)
    n = 0
    while True:
        nodes = [e for e in doc.getElementsByTagName('aapt:attr')]
        if not nodes:
            break
        node = nodes[-1]
        child = [c for c in node.childNodes if c.nodeType == c.ELEMENT_NODE][0]
        n += 1
        newname = '%s__aapt%d' % (base, n)
        child.setAttribute('xmlns:android', 'http://schemas.android.com/apk/res/android')
        kind = 'color' if child.tagName in ('gradient',) else 'drawable'
        sub = os.path.join(outdir, kind if kind == 'drawable' else 'color')
        os.makedirs(sub, exist_ok=True)
        with open(os.path.join(sub, newname + '.xml'), 'w', encoding='utf-8') as f:
            f.write('<?xml version="1.0" encoding="utf-8"?>\n' + child.toxml())
        node.parentNode.setAttribute(node.getAttribute('name'), '@%s/%s' % (kind, newname))
        node.parentNode.removeChild(node)
    with open(path, 'w', encoding='utf-8') as f:
        f.write(doc.toxml())

for name in sorted(os.listdir(src_root)):
    res = os.path.join(src_root, name, 'res')
    if not os.path.isdir(res):
        continue
    dst = os.path.join(out_root, name, 'res')
    for d in sorted(os.listdir(res)):
        v = re.search(r'-v(\d+)', d)
        if v and int(v.group(1)) >= 30:
            continue
        shutil.copytree(os.path.join(res, d), os.path.join(dst, d))
    for dirpath, _, files in os.walk(dst):
        for f in files:
            if not f.endswith('.xml'):
                continue
            p = os.path.join(dirpath, f)
            text = open(p, encoding='utf-8').read()
            orig = text
            text = re.sub(r'\s*<macro name="[^"]+">.*?</macro>', '', text, flags=re.S)
            text = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros[m.group(1)], text)
            text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            text = re.sub(r'<id name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', text)
            text = text.replace('="@id/', '="@+id/')
            text = re.sub(r'<dimen name="([^"]+)">([0-9.]+%)</dimen>',
                          r'<item type="dimen" name="\1" format="fraction">\2</item>', text)
            text = fix_styleables(text)
            if name.startswith('core-1'):
                text = text.replace('<attr name="android:lStar"/>', '<attr name="lStar" format="float"/>')
            text = text.replace('android:lStar', 'lStar') if name.startswith('core-1') else text
            if text != orig:
                open(p, 'w', encoding='utf-8').write(text)
            if 'aapt:attr' in text:
                split_aapt_attrs(p, dst, f[:-4])
