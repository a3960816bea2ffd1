#!/usr/bin/env python3
"""Packages src/main/res with aapt so that every resource keeps the number the committed R.java gives it.

Writes a copy of res/ with values/public.xml (R.java's numbers for the names res/ defines) and
values/build_ids.xml (ids that layouts and menus only make with @+id), then runs aapt into
target/aapt/resources.apk, which Robolectric reads through test_config.properties."""
import os, re, shutil, subprocess, sys
import xml.etree.ElementTree as ET

base = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
res, out = os.path.join(base, "src/main/res"), os.path.join(base, "target/aapt")
java = open(os.path.join(base, "src/main/java/com/renbevan/rommealpin/R.java")).read()

numbers = {}
for block in re.finditer(r"class (\w+) \{(.*?)\n    \}", java, re.S):
	if block.group(1) != "styleable":
		for name, value in re.findall(r"int (\w+) = (\d+);", block.group(2)):
			numbers[(block.group(1), name)] = int(value)

defined, made_ids = set(), set()
values_types = {"string-array": "array", "integer-array": "array", "declare-styleable": None}
for folder in sorted(os.listdir(res)):
	kind = folder.split("-")[0]
	for file in sorted(os.listdir(os.path.join(res, folder))):
		path = os.path.join(res, folder, file)
		if file.endswith(".xml"):
			text = open(path).read()
			made_ids.update(re.findall(r'"@\+id/(\w+)"', text))
		if kind != "values":
			defined.add((kind, file.split(".")[0]))
			continue
		for element in ET.parse(path).getroot():
			kind_of = values_types.get(element.tag, element.tag)
			if element.tag == "item":
				kind_of = element.get("type")
			if kind_of:
				defined.add((kind_of, element.get("name")))
			for attr in element.iter("attr"):
				defined.add(("attr", attr.get("name")))

shutil.rmtree(out, ignore_errors=True)
shutil.copytree(res, os.path.join(out, "res"))
ids = sorted(made_ids - {name for kind, name in defined if kind == "id"})
defined.update(("id", name) for name in ids)
with open(os.path.join(out, "res/values/build_ids.xml"), "w") as f:
	f.write("<resources>\n" + "".join('\t<item type="id" name="%s"/>\n' % n for n in ids) + "</resources>\n")
with open(os.path.join(out, "res/values/public.xml"), "w") as f:
	f.write("<resources>\n")
	for kind, name in sorted(defined):
		if (kind, name) in numbers:
			f.write('\t<public type="%s" name="%s" id="0x%08x"/>\n' % (kind, name, numbers[(kind, name)]))
	f.write("</resources>\n")

missing = sorted("%s/%s" % d for d in defined if d not in numbers)
if missing:
	sys.exit("not in R.java: " + ", ".join(missing))
subprocess.run(["aapt", "package", "-f", "-M", os.path.join(base, "src/main/AndroidManifest.xml"),
		"-S", os.path.join(out, "res"), "-A", os.path.join(base, "src/main/assets"),
		"-I", "/usr/share/android-framework-res/framework-res.apk",
		"-F", os.path.join(out, "resources.apk")], check=True)
