#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml: every resource in src/main/res pinned to its number in R.java.

Run it after adding a resource; it fails when a resource has no field in R.java, or an @+id is not in ids.xml.
"""
import os, re, sys
import xml.etree.ElementTree as ET

top = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
res = os.path.join(top, 'src/main/res')
r_java = open(os.path.join(top, 'src/main/java/com/ixmelor/smartfront/R.java'), encoding='utf-8').read()

ids = {}
for block in re.finditer(r'public static final class (\w+) \{(.*?)\n    \}', r_java, re.S):
    for name, value in re.findall(r'int\s+(\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+)\s*;', block.group(2)):
        ids[(block.group(1), name)] = int(value, 0)

VALUE_TYPES = {'string-array': 'array', 'integer-array': 'array', 'declare-styleable': None}
found, declared_ids, used_ids = set(), set(), set()
for folder in sorted(os.listdir(res)):
    kind = folder.split('-')[0]
    for file in sorted(os.listdir(os.path.join(res, folder))):
        path = os.path.join(res, folder, file)
        if kind == 'values':
            if file == 'public.xml':
                continue
            for el in ET.parse(path).getroot():
                rtype = VALUE_TYPES.get(el.tag, el.tag)
                if el.tag == 'item':
                    rtype = el.get('type')
                if rtype is None:
                    continue
                found.add((rtype, el.get('name').replace('.', '_')))
                if rtype == 'id':
                    declared_ids.add(el.get('name'))
        else:
            found.add((kind, file.split('.')[0]))
            if file.endswith('.xml'):
                used_ids.update(re.findall(r'@\+id/(\w+)', open(path, encoding='utf-8').read()))

errors = ['no R field for %s/%s' % k for k in sorted(found) if k not in ids]
errors += ['@+id/%s not declared in values/ids.xml' % i for i in sorted(used_ids - declared_ids)]
if errors:
    sys.exit('\n'.join(errors))
with open(os.path.join(res, 'values/public.xml'), 'w', encoding='utf-8') as out:
    out.write('<?xml version="1.0" encoding="utf-8"?>\n<!-- written by .ci/public_xml.py -->\n<resources>\n')
    for rtype, name in sorted(found, key=lambda k: ids[k]):
        out.write('    <public type="%s" name="%s" id="0x%08x" />\n' % (rtype, name, ids[(rtype, name)]))
    out.write('</resources>\n')
